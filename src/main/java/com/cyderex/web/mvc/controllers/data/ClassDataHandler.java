/*
 * Serves as the base for handlers that read and write objects of one class model on behalf of the
 * user who sent the current HTTP request. It opens data source sessions lazily and caches them, so
 * all classes stored in the same data source share one session bound to the navigation context's
 * transaction handler. The requesting user is resolved once from the Authorization header by a
 * token query, together with the runtime role models named by the user's Role objects, and is then
 * cached. The user's OID, secret key and role list, and the creation of Role objects, are all
 * built on these two lookups.
 */
package com.cyderex.web.mvc.controllers.data;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.collect.Maps;
import com.cyderex.data.Beans;
import com.cyderex.data.DataException;
import com.cyderex.data.ds.DataSource;
import com.cyderex.data.ds.DataSourceSession;
import com.cyderex.data.ds.persisters.ClassData;
import com.cyderex.data.ds.persisters.PersisterHandler;
import com.cyderex.data.model.AssociationRoleModel;
import com.cyderex.data.model.AttributeModel;
import com.cyderex.data.model.ClassModel;
import com.cyderex.data.model.DataSourceModel;
import com.cyderex.data.model.DomainModel;
import com.cyderex.data.model.query.Query;
import com.cyderex.data.model.query.QueryBuilder;
import com.cyderex.data.model.query.SelectorBuilder;
import com.cyderex.data.query.DefaultQueryContext;
import com.cyderex.log.Log;
import com.cyderex.log.LogFactory;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.context.NavigationContext;
import com.cyderex.rtx.context.Scope;
import com.cyderex.rtx.core.TransactionSupport;
import com.cyderex.rtx.datasource.ContextAwarePersisterHandler;
import com.cyderex.rtx.datasource.DataSourceService;
import com.cyderex.rtx.model.ModelService;
import com.cyderex.rtx.model.RoleModel;
import com.cyderex.web.mvc.exceptions.WebException;
import com.cyderex.web.mvc.exceptions.WebSecurityException;
import com.cyderex.xsd.XsdBaseType;
import com.cyderex.xsd.json.JsonDocumentUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.util.StringUtils;

public class ClassDataHandler {

	/**
	 * Field names read inside an association node of the request JSON: "added" lists target keys
	 * to connect and "removed" lists target keys to disconnect.
	 */
	protected static final String ADDED_FIELD_NAME = "added";
	protected static final String REMOVED_FIELD_NAME = "removed";

	protected static final String DATA_FIELD_NAME = "data";

	/**
	 * Marker string compared against incoming device values in the updater.
	 */
	protected static final String NULL_PLACEHOLDER = "$$NULL$$";

	protected final ClassModel classModel;

	/**
	 * Session cache keyed by data source model, filled by getDataSourceSession; two class models
	 * with the same data source model get the same session.
	 */
	protected final Map<DataSourceModel, DataSourceSession> dataSourceSessions;

	protected final RTXManager rtx;

	protected final ModelService ms;

	protected final DomainModel dm;

	protected final NavigationContext context;

	protected final Log log;
	
	/**
	 * Requesting user, set by the first successful getUser call and returned unchanged by every
	 * later call.
	 */
	private User user;

	protected ClassDataHandler(final ClassModel classModel,
			final NavigationContext context, final RTXManager rtx)
			throws Exception {
		this.classModel = classModel;
		this.rtx = rtx;
		this.ms = rtx.getModelService();
		this.dm = ms.getDomainModel();
		this.context = context;
		this.dataSourceSessions = Maps.newHashMap();
		this.log = LogFactory.getLog(getClass());
	}

	/**
	 * On a cache miss the session is opened with the transaction handler taken from the navigation
	 * context and stored before being returned, so later calls for any class of that data source
	 * reuse it.
	 */
	protected DataSourceSession getDataSourceSession(
			final ClassModel classModel) throws Exception {
		DataSourceSession dataSourceSession = dataSourceSessions.get(classModel
				.getDataSourceModel());
		if (dataSourceSession == null) {
			DataSource dataSource = DataSourceService.get(
					classModel.getDataSourceModel(), rtx).getDataSource();
			dataSourceSession = dataSource.openSession(TransactionSupport
					.getTransactionHandler(context));
			dataSourceSessions.put(classModel.getDataSourceModel(),
					dataSourceSession);
		}
		return dataSourceSession;
	}

	public DomainModel getDomainModel() {
		return dm;
	}

	/**
	 * Needs getUser to succeed, so it fails the same way when the Authorization header is missing
	 * or matches no user; the value is read through the property name of the domain attribute
	 * "userOID".
	 */
	public Object getUserOid() throws DataException, Exception {
		Object userBean = getUser().getBean();
		return Beans.getProperty(userBean, dm.getAttributeModel(
				"userOID").getPropertyName());
	}

	/**
	 * Throws RTXException when the domain model has no "secretKey" attribute; otherwise the bean
	 * property is converted by Beans.asString.
	 */
	public String getUserSecretKey() throws Exception {
		Object userBean = getUser().getBean();
		AttributeModel secretKeyAttr = dm
				.getAttributeModel("secretKey");
		if (secretKeyAttr == null) {
			throw new RTXException("Missing user secret-key attribute");
		}
		Object userSecretKey = Beans.getProperty(userBean,
				secretKeyAttr.getPropertyName());
		return Beans.asString(userSecretKey);
	}

	/**
	 * Looks for the association node under the role's property name, then its id, then its name,
	 * and stops at the first non-null value; for example {"orders": {"added": [1, 2]}} is found
	 * under the property name. The value is converted to the type of the target class's first key
	 * attribute.
	 */
	protected Object getAssociationRoleNode(final ObjectNode jsonNode,
			final AssociationRoleModel roleModel, final String fieldName)
			throws Exception {
		Object value = JsonDocumentUtils.getValue(
				(ObjectNode) jsonNode.get(roleModel.getPropertyName()),
				fieldName, XsdBaseType.getByWebMlType(roleModel
						.getTargetClassModel().getKeyAttributes().get(0)
						.getType().typeName));
		if (value == null) {
			value = JsonDocumentUtils.getValue(
					(ObjectNode) jsonNode.get(roleModel.getId()), fieldName,
					XsdBaseType.getByWebMlType(roleModel.getTargetClassModel()
							.getKeyAttributes().get(0).getType().typeName));
		}
		if (value == null) {
			value = JsonDocumentUtils.getValue(
					(ObjectNode) jsonNode.get(roleModel.getName()), fieldName,
					XsdBaseType.getByWebMlType(roleModel.getTargetClassModel()
							.getKeyAttributes().get(0).getType().typeName));
		}
		return value;
	}

	public User getUser() throws Exception {
		if(user!=null) {
			return user;
		}
		// The servlet request is read from request scope under "HTTP_SERVLET_REQUEST", so that
		// entry must already be in the navigation context.
		HttpServletRequest request = (HttpServletRequest) this.context
				.get("HTTP_SERVLET_REQUEST",
						Scope.REQUEST);
    	ClassModel userClass = dm.getClassModel("User");
		String token = request.getHeader("Authorization");
		// A null or empty header is rejected as a bad request before any query runs.
		if (StringUtils.isEmpty(token)) {
			throw new WebException("Missing authorization header").badRequest();
		}
		try {
			QueryBuilder queryBuilder;
			AttributeModel tokenAttribute = userClass
					.getAttributeModel("token");
			// At most one user is fetched, so if several users shared a token only the first
			// returned one would be used.
			queryBuilder = QueryBuilder.from("User").maxResults(1);
			SelectorBuilder selectorBuilder = queryBuilder.selector();
			String tokenCond = "tokenCond";
			// The condition "acond1" on the token attribute is bound through the query context to
			// the raw header value, so the header must equal the stored token exactly.
			selectorBuilder.attributeCondition("acond1", tokenCond).attribute(
					tokenAttribute.getId());
			DefaultQueryContext queryContext = DefaultQueryContext
					.createNew();
			queryContext.set("acond1", token);
			Query query = queryBuilder.build();
			List<?> users = getDataSourceSession(userClass).list(query,
					queryContext);
			// An unknown token becomes a 403 response rather than a bad request.
			if (users.isEmpty()) {
				throw new WebSecurityException("Invalid authorization token")
						.statusCode(HttpServletResponse.SC_FORBIDDEN);
			}
			Object userBean = users.get(0);
			List<RoleModel> roleModels = new ArrayList<RoleModel>();
			Collection<?> roles = (Collection<?>) Beans.getProperty(userBean,
					dm.getAssociationRoleModel("User2Role")
							.getPropertyName());
			AttributeModel roleNameAttribute = dm
					.getAttributeModel("roleName");
			// Role names with no matching runtime role model are skipped, so the user keeps only
			// the roles the model service knows.
			for (Object roleBean : roles) {
				String roleName = (String) Beans.getProperty(roleBean,
						roleNameAttribute.getPropertyName());
				RoleModel roleModel = ms.getRoleModelByName(roleName);
				if (roleModel != null) {
					roleModels.add(roleModel);
				}
			}
			user = new User(userBean, roleModels);
		} catch (WebException e) {
			throw e;
		} catch (Throwable e) {
			throw new RTXException("Unable to retrieve user", e);
		}
		return user;
	}

	protected PersisterHandler createPersisterHandler(
			final NavigationContext context) throws RTXException,
			DataException {
		return new ContextAwarePersisterHandler(dm, context, rtx);
	}
	
	/**
	 * Creates a Role object whose only set value is roleName, through a persister that uses a
	 * context-aware handler, and returns whatever the persister's create returns.
	 */
	protected Object createNewRole(String roleName) throws Exception {
		final ClassData classData = new ClassData();
		ClassModel roleClass = dm.getClassModel("Role");
		AttributeModel roleAttribute = roleClass.getAttributeModel("roleName");
		classData.set(roleAttribute, roleName);
		PersisterHandler handler = createPersisterHandler(context);
		return getDataSourceSession(roleClass).createPersister(roleClass,
				handler).create(classData);
	}
}
