/*
 * Reads class objects for web data services through the data-source session of a class model,
 * shaping each query from the caller's roles. Queries are built with QueryBuilder and limited to
 * the attributes the roles may use for the given operation. Any role restriction query is AND-ed
 * onto them, and values are bound through a QueryContext whose parameter names match the condition
 * ids set on the builder. Besides single and bulk reads, it fetches outgoing association rows for
 * a set of keys, deleted keys and an order-independent checksum of visible ids. The delta
 * timestamp given at construction limits bulk reads and deleted-key lookups to changes at or after
 * it.
 */
package com.cyderex.web.mvc.controllers.data;

import com.google.common.base.Splitter;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.cyderex.data.Arrays;
import com.cyderex.data.DataException;
import com.cyderex.data.ds.DataSourceSession;
import com.cyderex.data.ds.persisters.DeleteHistory;
import com.cyderex.data.model.AssociationRoleModel;
import com.cyderex.data.model.AttributeModel;
import com.cyderex.data.model.Cardinality;
import com.cyderex.data.model.ClassModel;
import com.cyderex.data.model.query.BooleanOperator;
import com.cyderex.data.model.query.CompositeQuery;
import com.cyderex.data.model.query.CountQuery;
import com.cyderex.data.model.query.Predicate;
import com.cyderex.data.model.query.Query;
import com.cyderex.data.model.query.QueryBuilder;
import com.cyderex.data.model.query.SelectorBuilder;
import com.cyderex.data.odata.ODataQuery;
import com.cyderex.data.query.ClassKey;
import com.cyderex.data.query.DefaultQueryContext;
import com.cyderex.data.query.QueryContext;
import com.cyderex.data.query.ResultAdapter;
import com.cyderex.data.query.ResultIterator;
import com.cyderex.data.query.ResultList;
import com.cyderex.data.query.ScrollableQuery;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.context.NavigationContext;
import com.cyderex.rtx.model.RoleModel;
import com.cyderex.rtx.ws.DataServicesModel;
import com.cyderex.rtx.ws.Operation;
import com.cyderex.rtx.ws.WSService;
import com.cyderex.web.mvc.exceptions.WebException;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;

public class ClassDataFetcher extends ClassDataHandler {

	/**
	 * Change cut-off; null means no time filter on bulk reads. computeObjectsChecksum takes its
	 * own delta argument instead of this field.
	 */
	private final Timestamp delta;

	public ClassDataFetcher(ClassModel classModel, Timestamp delta, NavigationContext context, RTXManager rtx) throws Exception {
		super(classModel, context, rtx);
		this.delta = delta;
	}

	/**
	 * A blank objectId (null, empty or whitespace) returns every visible object, paged and counted
	 * through oDataQuery. Otherwise the iterator yields at most one row for that id, and
	 * oDataQuery is not used.
	 */
	public ResultIterator<Object[]> retrieveObjects(String objectId, Operation operation, ODataQuery oDataQuery) throws Exception {
		final long startTime = System.currentTimeMillis();
		if (StringUtils.isBlank(objectId)) {
			ResultIterator<Object[]> rows = retrieveAllClassObjects(operation, oDataQuery);
			if (log.isTraceEnabled()) {
				log.trace(String.format("Objects iterable retrieved for class '%s' (%s ms)", classModel.getNameAndId(), System.currentTimeMillis()
						- startTime));
			}
			return rows;
		}
		final ResultIterator<Object[]> row = retrieveClassObject(objectId, operation);
		if (log.isTraceEnabled()) {
			log.trace(String.format("Object object for class '%s' with ID=%s", classModel.getNameAndId(), objectId));
		}
		return row;
	}

	private ResultIterator<Object[]> retrieveAllClassObjects(Operation operation, ODataQuery oDataQuery) throws Exception {
		try {
			// When the OData request carries its own context, the parameters set below are written
			// into that context.
			QueryContext queryContext = createServiceQueryContext(oDataQuery);
			List<RoleModel> roles = getUser().getRoles();
			DataServicesModel dataServicesModel = WSService.get(rtx).getDataServicesModel();
			QueryBuilder queryBuilder = QueryBuilder.from(classModel.getId());
			for (AttributeModel attr : classModel.getAttributes()) {
				// Key attributes are selected even when the roles may not use them, so each row
				// can still be identified.
				if (dataServicesModel.isOperationAllowed(classModel, attr, roles, operation) || attr.isKey()) {
					queryBuilder.select(attr.getId());
				}
			}
			if (delta != null) {
				AttributeModel cTs = classModel.getSpecialAttributeModel("createTimestamp", true);
				AttributeModel uTs = classModel.getSpecialAttributeModel("updateTimestamp", true);
				// A row is kept if either timestamp is at or after delta, because the two
				// conditions are joined with OR. Their values are bound under the same condition
				// ids used here.
				SelectorBuilder selector = queryBuilder.selector().booleanOperator(BooleanOperator.OR);
				selector.attributeCondition("createTs", "createTs").attribute(cTs.getId()).predicate(Predicate.GREATER_OR_EQUAL);
				selector.attributeCondition("updateTs", "updateTs").attribute(uTs.getId()).predicate(Predicate.GREATER_OR_EQUAL);
				queryContext.set("createTs", delta);
				queryContext.set("updateTs", delta);
			}
			Query query = queryBuilder.build();
			Query restrictionQuery = dataServicesModel.getQuery(classModel, roles, operation);
			if (restrictionQuery != null) {
				// The role restriction narrows the result, and its user-association conditions
				// need the current user's key bound before the query runs.
				query = new CompositeQuery(BooleanOperator.AND, query, restrictionQuery);
				setUserAssociationParameters(queryContext, dataServicesModel, classModel, roles);
			}
			query = createServiceQuery(query, oDataQuery);
			ResultIterator<Object[]> resultIterator = getDataSourceSession(classModel).iterate(query, queryContext);
			// Only a paged query gets a real total: a count over the unpaged wrapped query, so the
			// total covers all matches and not just the page. A non-paged OData request reports
			// -1.
			if (query instanceof ScrollableQuery) {
				Query countQuery = CountQuery.of(((ScrollableQuery) query).getWrappedQuery(), dm);
				oDataQuery.setTotalCount(ResultAdapter.toLong(getDataSourceSession(classModel).list(countQuery, queryContext), 0l));
			} else if (oDataQuery != null) {
				oDataQuery.setTotalCount(-1);
			}
			return resultIterator;
		} catch (Exception e) {
			throw new RTXException("Unable to retrieve class-objects for " + classModel.getNameAndId(), e);
		}
	}

	private ResultIterator<Object[]> retrieveClassObject(String objectId, Operation operation) throws Exception {
		try {
			DataServicesModel dataServicesModel = WSService.get(rtx).getDataServicesModel();
			QueryBuilder queryBuilder = QueryBuilder.from(classModel.getId()).maxResults(1);
			List<RoleModel> roles = getUser().getRoles();
			for (AttributeModel attr : classModel.getAttributes()) {
				if (dataServicesModel.isOperationAllowed(classModel, attr, roles, operation) || attr.isKey()) {
					queryBuilder.select(attr.getId());
				}
			}
			// Only the first key attribute is bound under kcond1, so objectId is matched against
			// that one column.
			queryBuilder.selector().keyCondition("kcond1", "oidCondition");
			Query query = queryBuilder.build();
			QueryContext queryContext = DefaultQueryContext.createNew();
			queryContext.set("kcond1." + classModel.getKeyAttributes().get(0).getId(), objectId);
			Query restrictionQuery = dataServicesModel.getQuery(classModel, roles, operation);
			if (restrictionQuery != null) {
				query = new CompositeQuery(BooleanOperator.AND, query, restrictionQuery);
				setUserAssociationParameters(queryContext, dataServicesModel, classModel, roles);
			}
			return getDataSourceSession(classModel).iterate(query, queryContext);
		} catch (Exception e) {
			throw new RTXException("Unable to retrieve class-object for " + classModel.getNameAndId() + " with ID=" + objectId, e);
		}
	}

	/**
	 * Loads through the session's get with a key built from objectId, returning the loaded object
	 * rather than a row array. Failures are wrapped in RTXException naming the class and id.
	 */
	public Object retrieveClassObjectByOid(String objectId) throws Exception {
		try {
			return getDataSourceSession(classModel).get(classModel, ClassKey.of(classModel).set(objectId));
		} catch (Exception e) {
			throw new RTXException("Unable to retrieve class-object for " + classModel.getNameAndId() + " with ID=" + objectId, e);
		}
	}

	public Object retrieveClassObject(ClassModel classModel, ClassKey classKey) throws Exception {
		try {
			return getDataSourceSession(classModel).get(classModel, classKey);
		} catch (Exception e) {
			throw new RTXException("Unable to retrieve class-object for " + classModel.getNameAndId() + " with ID=" + classKey, e);
		}
	}

	/**
	 * Maps each outgoing role that the roles may use for operation to the rows linking the keys in
	 * classKey to their targets. Roles that are not allowed are left out of the map rather than
	 * mapped to empty lists.
	 */
	public Map<AssociationRoleModel, ResultList<Object[]>> getAssociations(ClassKey classKey, DataServicesModel dataServicesModel, Operation operation,
			ODataQuery oDataQuery) throws Exception {
		AttributeModel keyAttributeModel = classKey.getKeyAttributes().get(0);
		Map<AssociationRoleModel, ResultList<Object[]>> result = Maps.newHashMap();
		List<RoleModel> roles = getUser().getRoles();
		for (AssociationRoleModel roleModel : classModel.getOutgoingRoles()) {
			if (!dataServicesModel.isOperationAllowed(classModel, roleModel, roles, operation)) {
				continue;
			}
			final long startTime = System.currentTimeMillis();
			String queryParameter = "kcond";

			final ClassModel targetClassModel = roleModel.getTargetClassModel();
			Query query;
			Query restrictionQuery = dataServicesModel.getQuery(targetClassModel, roles, operation);
			QueryContext queryContext = DefaultQueryContext.createNew();
			// Fast path: with no restriction on the target and a single-valued, non-derived role
			// whose inverse is multi-valued, the target key is read straight off the source class
			// rows through the role path, next to the source key. Otherwise the target class is
			// queried through the inverse role, which also lets the target's restriction query
			// apply.
			if (restrictionQuery == null && roleModel.getMaxCard() == Cardinality.SINGLE && roleModel.getInverseRole().getMaxCard() == Cardinality.MULTIPLE
					&& !roleModel.isDerived()) {
				QueryBuilder queryBuilder = QueryBuilder.from(classKey.getClassModel().getId());
				queryBuilder.select(roleModel.getId() + '.' + targetClassModel.getKeyAttributeIds().get(0));
				queryBuilder.select(classKey.getKeyAttribute().getId());
				queryBuilder.selectKey(false);
				queryBuilder.selector().keyCondition(queryParameter);
				query = queryBuilder.build();
				// A key condition takes its value per key attribute, so the parameter name gains
				// the key attribute id, as in kcond.<id>. The attribute-condition branch binds
				// plain kcond.
				queryParameter = queryParameter + "." + classKey.getKeyAttribute().getId();
			} else {
				String rolePrefix = roleModel.getInverseRole().getId() + '.';
				QueryBuilder queryBuilder = QueryBuilder.from(targetClassModel.getId());
				queryBuilder.select(rolePrefix + keyAttributeModel.getId());
				queryBuilder.selector().attributeCondition(queryParameter).attribute(rolePrefix + keyAttributeModel.getId());
				query = queryBuilder.build();
				if (restrictionQuery != null) {
					query = new CompositeQuery(BooleanOperator.AND, query, restrictionQuery);
					setUserAssociationParameters(queryContext, dataServicesModel, targetClassModel, roles);
				}
			}
			ResultList<Object[]> results = null;
			// Keys are sent in batches of at most 2000. For example, 4500 keys give 4499/2000+1 =
			// 3 queries over the slices 0-2000, 2000-4000 and 4000-6000, while 2000 keys give
			// 1999/2000+1 = 1. Zero keys also give 1, since -1/2000 truncates to 0.
			int queryCount = (classKey.size() - 1) / 2000 + 1;
			if (queryCount > 1) {
				DataSourceSession dataSourceSession = getDataSourceSession(classModel);
				List<ResultList<Object[]>> resultLists = new ArrayList<>();
				Object[] values = classKey.getValues(keyAttributeModel);
				for (int i = 0; i < queryCount; i++) {
					queryContext.set(queryParameter, Arrays.subarray(values, i * 2000, (i + 1) * 2000));
					resultLists.add(dataSourceSession.list(query, queryContext));
				}
				// Batch results are combined into one ResultList built from the per-batch lists.
				results = new ResultList<Object[]>(resultLists.toArray(new ResultList[0]));
			} else {
				queryContext.set(queryParameter, classKey.getValues(keyAttributeModel));
				results = getDataSourceSession(classModel).list(query, queryContext);
			}
			result.put(roleModel, results);
			if (log.isTraceEnabled()) {
				log.trace(String.format("Association data fetched for '%s' (%s rows in %s ms)", roleModel.getNameAndId(), results.size(), (System
						.currentTimeMillis() - startTime)));
			}
		}
		return result;
	}

	/**
	 * Binds the current user's key to every user-association condition of the restriction for
	 * classModel, under <conditionId>.<first key id of the user class>. The user oid is looked up
	 * only when there is at least one condition.
	 */
	private void setUserAssociationParameters(QueryContext queryContext, DataServicesModel dataServicesModel, ClassModel classModel, List<RoleModel> roles)
			throws DataException, Exception {
		List<String> userAssociationConditionIds = dataServicesModel.getUserAssociationConditionIds(classModel, roles);
		if (!userAssociationConditionIds.isEmpty()) {
			Object userOid = getUserOid();
			for (String conditionId : userAssociationConditionIds) {
				queryContext.set(conditionId + "." + WSService.get(rtx).getUserServicesModel().getUserClass().getKeyAttributeIds().get(0), userOid);
			}
		}
	}

	/**
	 * Returns the first object matching value on attr through condition acond1, or null when none
	 * matches. Any Throwable, errors included, is rethrown as RTXException.
	 */
	public Object retrieveClassObjectByAttribute(AttributeModel attr, Object value) throws Exception {
		try {
			QueryBuilder queryBuilder = QueryBuilder.from(classModel.getId()).maxResults(1);
			queryBuilder.selector().attributeCondition("acond1", "attributeCond").attribute(attr.getId());
			DefaultQueryContext queryContext = DefaultQueryContext.createNew();
			Query query = queryBuilder.build();
			queryContext.set("acond1", value);
			List<?> classObjects = getDataSourceSession(classModel).list(query, queryContext);
			return classObjects.isEmpty() ? null : classObjects.get(0);
		} catch (Throwable e) {
			throw new RTXException("Unable to retrieve class-object for " + classModel.getNameAndId() + " with " + attr.getNameAndId() + "="
					+ ObjectUtils.toString(value), e);
		}
	}

	/**
	 * Same lookup as above, but against the given class model instead of the fetcher's own.
	 */
	public Object retrieveClassObjectByAttribute(ClassModel classModel, AttributeModel attr, Object value) throws Exception {
		try {
			QueryBuilder queryBuilder = QueryBuilder.from(classModel.getId()).maxResults(1);
			queryBuilder.selector().attributeCondition("acond1", "attributeCond").attribute(attr.getId());
			DefaultQueryContext queryContext = DefaultQueryContext.createNew();
			Query query = queryBuilder.build();
			queryContext.set("acond1", value);
			List<?> classObjects = getDataSourceSession(classModel).list(query, queryContext);
			return classObjects.isEmpty() ? null : classObjects.get(0);
		} catch (Throwable e) {
			throw new RTXException("Unable to retrieve class-object for " + classModel.getNameAndId() + " with " + attr.getNameAndId() + "="
					+ ObjectUtils.toString(value), e);
		}
	}

	/**
	 * Iterates the first key attribute of every object visible to roles for READ. Unlike the other
	 * readers, it binds user-association parameters and fetches the user oid even when there is no
	 * restriction query.
	 */
	public ResultIterator<Object> retrieveAllObjectIds(DataServicesModel dataServicesModel, List<RoleModel> roles) throws Exception {
		QueryBuilder queryBuilder = QueryBuilder.from(classModel.getId()).select(classModel.getKeyAttributeIds().get(0));
		Query restrictionQuery = dataServicesModel.getQuery(classModel, roles, Operation.READ);
		QueryContext queryContext = DefaultQueryContext.createNew();
		Object userOid = getUserOid();
		for (String roleConditionId : dataServicesModel.getUserAssociationConditionIds(classModel, roles)) {
			queryContext.set(roleConditionId + "." + WSService.get(rtx).getUserServicesModel().getUserClass().getKeyAttributeIds().get(0), userOid);
		}
		if (restrictionQuery != null) {
			return getDataSourceSession(classModel).iterate(new CompositeQuery(BooleanOperator.AND, queryBuilder.build(), restrictionQuery), queryContext);
		} else {
			return getDataSourceSession(classModel).iterate(queryBuilder.build(), queryContext);
		}
	}

	/**
	 * Reads the named attributes of the object with key, binding every key attribute so composite
	 * keys are matched in full. Returns the first row, or an empty array when no object matches.
	 */
	public Object[] getAttributeValues(ClassModel classModel, ClassKey key, String... attributeModelIds) throws Exception {
		QueryBuilder queryBuilder = QueryBuilder.from(classModel.getId()).select(attributeModelIds);
		queryBuilder.selector().keyCondition("kcond1", "keyCondition");
		QueryContext queryContext = DefaultQueryContext.createNew();
		for (AttributeModel keyAttribute : classModel.getKeyAttributes()) {
			queryContext.set("kcond1" + "." + keyAttribute.getId(), key.get(keyAttribute));
		}
		ResultIterator<Object[]> it = getDataSourceSession(classModel).iterate(queryBuilder.build(), queryContext);
		if (it.hasNext()) {
			return it.next();
		}
		return new Object[0];
	}

	/**
	 * Keys recorded as deleted for this class, read with the session's transaction handler and
	 * filtered by the fetcher's delta field.
	 */
	public List<String> retrieveDeletedObjectIds() throws Exception {
		return new DeleteHistory(classModel.getDomainModel()).getKeys(classModel, delta, getDataSourceSession(classModel).getTransactionHandler());
	}

	/**
	 * Each map entry becomes its own condition acond1, acond2 and so on in the map's iteration
	 * order, with its value bound under the same id. An empty map adds no condition. Returns the
	 * first object found, or null.
	 */
	public Object retrieveClassObjectByAttributes(Map<String, Object> values) throws Exception {
		QueryBuilder queryBuilder = QueryBuilder.from(classModel.getId()).maxResults(1);
		SelectorBuilder selector = queryBuilder.selector();
		int i = 0;
		DefaultQueryContext queryContext = DefaultQueryContext.createNew();
		for (String key : values.keySet()) {
			String condId = "acond" + Integer.toString(++i);
			selector.attributeCondition(condId, key + "Cond").attribute(key);
			queryContext.set(condId, values.get(key));
		}
		List<?> classObjects = getDataSourceSession(classModel).list(queryBuilder.build(), queryContext);
		return classObjects.isEmpty() ? null : classObjects.get(0);
	}

	/**
	 * Returns null when there is neither a delta nor a READ restriction, -1 when no ids are
	 * visible, and otherwise the XOR of computeHash over each id's string form. XOR makes the
	 * result independent of row order.
	 */
	public Integer computeObjectsChecksum(DataServicesModel dataServicesModel, List<RoleModel> roles, Timestamp delta) throws Exception {
		// The delta argument only decides whether a checksum is computed; retrieveAllObjectIds
		// does not filter by it.
		if ((delta == null) && (dataServicesModel.getQuery(classModel, roles, Operation.READ) == null)) {
			return null;
		}
		try {
			log.trace("Computing checksum...");
			ResultIterator<Object> resultIterator = retrieveAllObjectIds(dataServicesModel, roles);
			if (resultIterator.hasNext()) {
				int checksum = 0;
				while (resultIterator.hasNext()) {
					checksum ^= computeHash(ObjectUtils.toString(resultIterator.next()));
				}
				log.trace("Checksum computed " + checksum);
				return checksum;
			}
		} catch (Exception e) {
			throw new WebException("Unable to compute objects checksum", e);
		}
		return -1;
	}

	/**
	 * Follows a dot-separated role chain from one object and returns the distinct target keys at
	 * its end. The last segment names the association role whose target class supplies the key
	 * attribute. For example, chain a.b selects a.b.<target key id> from beginningClassModel where
	 * its first key equals beginningKey.
	 */
	protected Object[] getOidsFromRoleChain(String roleChain, Object beginningKey, ClassModel beginningClassModel) throws Exception {
		List<String> roleChainList = Lists.newArrayList(Splitter.on(".").split(roleChain));
		String[] roleChainArray = roleChainList.toArray(new String[0]);
		ClassModel targetClass = dm.getAssociationRoleModel(roleChainArray[roleChainArray.length - 1]).getTargetClassModel();
		QueryBuilder queryBuilder = QueryBuilder.from(beginningClassModel.getId()).select(roleChain + "." + targetClass.getKeyAttributeIds().get(0))
				.distinct(true);
		queryBuilder.selector().keyCondition("kcond1", "beginning class oid condition");
		DefaultQueryContext context = DefaultQueryContext.createNew();
		context.set("kcond1." + beginningClassModel.getKeyAttributeIds().get(0), beginningKey);
		ResultIterator<Object> resultIterator = getDataSourceSession(beginningClassModel).iterate(queryBuilder.build(), context);
		List<Object> results = Lists.newArrayList();
		while (resultIterator.hasNext()) {
			results.add(resultIterator.next());
		}
		return results.toArray();
	}

	/**
	 * Same polynomial as String.hashCode, with int overflow wrapping. For "ab" it gives 31*97+98 =
	 * 3105, and an empty string gives 0.
	 */
	private int computeHash(String inputStr) {
		int hashCode = 0;
		final int len = inputStr.length();
		if (len > 0) {
			char[] val = inputStr.toCharArray();
			for (int i = 0; i < len; i++) {
				hashCode = 31 * hashCode + val[i];
			}
			return hashCode;
		}
		return hashCode;
	}

	/**
	 * AND-s the OData filter onto query and, when a page size is set, wraps it to return one page.
	 * Pages count from 1: page 3 with size 20 starts at 3*20-20 = 40 and returns at most 20 rows.
	 * Without an OData filter the query is returned unchanged, so no paging is applied either.
	 */
	private Query createServiceQuery(Query query, ODataQuery oDataQuery) {
		if (oDataQuery != null && oDataQuery.getQuery() != null) {
			CompositeQuery compositeQuery = new CompositeQuery(BooleanOperator.AND, query, oDataQuery.getQuery());
			if (oDataQuery.getPageSize() > 0) {
				ScrollableQuery mergedQuery = null;
				mergedQuery = new ScrollableQuery(compositeQuery);
				mergedQuery.setPosition((oDataQuery.getPage() * oDataQuery.getPageSize() - oDataQuery.getPageSize()));
				mergedQuery.setMaxResults(oDataQuery.getPageSize());
				return mergedQuery;
			}
			return compositeQuery;
		}
		return query;
	}

	/**
	 * Reuses the OData request's context so its bound parameters stay available to the OData
	 * filter; otherwise starts an empty one.
	 */
	private QueryContext createServiceQueryContext(ODataQuery oDataQuery) {
		if (oDataQuery != null && oDataQuery.getContext() != null) {
			return oDataQuery.getContext();
		}
		return DefaultQueryContext.createNew();
	}
}
