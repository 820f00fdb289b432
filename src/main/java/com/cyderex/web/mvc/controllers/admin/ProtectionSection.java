/*
 * Admin page section that compares the protected modules declared by every model of the
 * application with the ModelElement rows stored in the database. computeContents gathers the
 * declared modules from each model's model service and, when present, its "_ws" service. Each
 * module is tagged with that model's domain name. The two sets are diffed both ways and the
 * results are published as sorted "missingModules" and "wrongModules" lists. The "updateModules"
 * link deletes and creates rows in one data-source session, then recomputes the lists.
 */
package com.cyderex.web.mvc.controllers.admin;

import com.cyderex.data.ds.DataSourceSession;
import com.cyderex.data.ds.persisters.ClassData;
import com.cyderex.data.ds.persisters.PersisterHandler;
import com.cyderex.data.model.AssociationRoleModel;
import com.cyderex.data.model.AttributeModel;
import com.cyderex.data.model.ClassModel;
import com.cyderex.data.model.query.QueryBuilder;
import com.cyderex.data.query.ClassKey;
import com.cyderex.data.query.DefaultQueryContext;
import com.cyderex.data.query.QueryContext;
import com.cyderex.data.query.ResultAdapter;
import com.cyderex.data.query.ResultIterator;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.Service;
import com.cyderex.rtx.application.RTXApplication;
import com.cyderex.rtx.beans.BeanHelper;
import com.cyderex.rtx.datasource.ContextAwarePersisterHandler;
import com.cyderex.rtx.datasource.DataSourceService;
import com.cyderex.web.mvc.context.WebNavigationContext;
import com.cyderex.web.mvc.exceptions.WebException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;

public class ProtectionSection extends AdminSection {

	/**
	 * Entity and attribute ids of the class that stores protected modules; the domain attribute is
	 * optional, and every use checks that it exists first.
	 */
	private static final String MODEL_ELEMENT_ENT_ID = "ModelElement";
	private static final String MODEL_ELEMENT_ID_ATTR = "modelElementID";
	private static final String MODEL_ELEMENT_DOMAIN_ATTR = "modelElementDomainName";
	private static final String MODEL_ELEMENT_NAME_ATTR = "modelElementName";

	protected ProtectionSection(WebNavigationContext context, RTXManager rtx)
			throws WebException, RTXException {
		super("protection", context, rtx);
	}

	@Override
	protected void computeContents(AdminFormBean bean,
			Map<String, Object> sectionBean) {
		try {
			logDebug("Computing protected modules");
			Set<ProtectedModule> modules = new HashSet<ProtectedModule>();
			RTXApplication application = rtx.getApplication();
			// A set is used so a module declared twice with the same id and domain is kept once.
			for (Iterator<?> i = application.getModelIds().iterator(); i.hasNext();) {
				RTXManager modelRtx = application.getRuntimeManager((String) i.next());
				String domain = modelRtx.getAccessService().getModelElementDomainName();
				for (Iterator<?> it = modelRtx.getModelService().getProtectedModules().entrySet().iterator(); it.hasNext();) {
					Map.Entry<?, ?> entry = (Map.Entry<?, ?>) it.next();
					modules.add(new ProtectedModule((String)entry.getKey(),(String)entry.getValue(), domain));
				}
				if (modelRtx.serviceExists("_ws")) {
					Service service = modelRtx.getService("_ws");
					// The web-services model and its protected operations are read through bean
					// properties, and each operation id-to-name entry is treated like a protected
					// module.
					Object wsModel = BeanHelper.getBeanProperty(service, "webServicesModel", service);
					Map<?,?> protectedOperations = (Map<?,?>)BeanHelper.getBeanProperty(wsModel, "protectedOperations", service);
					for (Iterator<?> it = protectedOperations.entrySet().iterator(); it
							.hasNext();) {
						Map.Entry<?,?> entry = (Map.Entry<?, ?>) it.next();
						modules.add(new ProtectedModule((String)entry.getKey(),(String)entry.getValue(),domain));
					}
				}
			}
			Set<ProtectedModule> dbModules = getDBProtectedModels();
			// Missing modules are declared in code but absent from the database; wrong modules are
			// the reverse. Only id and domain are compared, so a name change alone puts a module
			// in neither list.
			List<ProtectedModule> missingModules = new ArrayList<ProtectedModule>(
					getMissingModules(modules, dbModules));
			List<ProtectedModule> wrongModules = new ArrayList<ProtectedModule>(
					getMissingModules(dbModules, modules));
			boolean showUpdateButton = !missingModules.isEmpty()
					|| !wrongModules.isEmpty();
			// Sorting uses ProtectedModule.compareTo: domain, then name, then id.
			Collections.sort(missingModules);
			Collections.sort(wrongModules);
			sectionBean.put("missingModules", missingModules);
			sectionBean.put("wrongModules", wrongModules);
			sectionBean.put("showUpdateButton", new Boolean(showUpdateButton));
		} catch (Throwable t) {
			logError("Unable to compute protected modules", t);
			sectionBean.put("exception", t);
		}
	}

	@Override
	public boolean handleLink(String linkId, HttpServletRequest request,
			AdminFormBean bean) throws WebException, RTXException {
		if ("updateModules".equals(linkId)) {
			try {
				logDebug("Updating protected modules");
				updateModules(bean.getAddedModules(),
						bean.getDeletedModules());
				computeContents(bean);
			} catch (Throwable t) {
				handleLinkFailed(request);
				logError("Unable to update protected modules", t);
				getSectionBean(context).put("exception", t);
			}
			// This link always reports itself handled, even when the update failed; the error is
			// then visible through the section bean.
			return true;
		}
		return super.handleLink(linkId, request, bean);
	}

	private Set<ProtectedModule> getDBProtectedModels() throws Exception {
		ClassModel modelElementClassModel = getModuleClassModel();
		// Without a data source there is nothing to query, so this fails early with a readable
		// message.
		if (modelElementClassModel.getDataSourceModel() == null) {
			throw new WebException("Unable to retrieve protected modules, the data-source is missing.");
		}
		Set<String> moduleDomainNames = new HashSet<String>();
		RTXApplication application = rtx.getApplication();
		for (Iterator<?> i = application.getModelIds().iterator(); i.hasNext();) {
			RTXManager modelRtx = application.getRuntimeManager((String) i.next());
			// Blank domain names are skipped, so rows are matched only against the domains that
			// models actually declare.
			if (!StringUtils.isBlank(modelRtx.getAccessService().getModelElementDomainName())) {
				moduleDomainNames.add(modelRtx.getAccessService().getModelElementDomainName());
			}
		}
		
		DefaultQueryContext queryContext = DefaultQueryContext.createNew();
		QueryBuilder queryBuilder = QueryBuilder.from(modelElementClassModel.getId());
		queryBuilder.select(new String[] {MODEL_ELEMENT_ID_ATTR, MODEL_ELEMENT_NAME_ATTR});
		// The domain column is selected, and results restricted to the collected domain names,
		// only when the entity has that attribute. For example, domains {"sales", "hr"} keep only
		// rows whose domain is one of those two.
		if (domainModel.getAttributeModel(MODEL_ELEMENT_DOMAIN_ATTR) != null) {
			queryBuilder.select(new String[] {MODEL_ELEMENT_DOMAIN_ATTR});
			queryBuilder.selector().attributeCondition("moduleDomainName", "moduleDomainName").attribute(new String[] {MODEL_ELEMENT_DOMAIN_ATTR});
			queryContext.set("moduleDomainName", moduleDomainNames);
		}
		DataSourceService dataSourceService = DataSourceService.get(
				modelElementClassModel.getDataSourceModel().getId(), rtx);
		DataSourceSession dataSourceSession = null;
		Set<ProtectedModule> modules = new HashSet<ProtectedModule>();
		try {
			dataSourceSession = dataSourceService.getDataSource().openSession();
			ResultIterator<Object[]> resultIterator = dataSourceSession.iterate(
							queryBuilder.build(), queryContext);
			while (resultIterator.hasNext()) {
				Object[] values = resultIterator.next();
				String id = BeanHelper.asString(values[0]);
				String name = BeanHelper.asString(values[1]);
				// A third column exists only when the domain was selected above; otherwise the
				// module has no domain.
				String domain = values.length == 3 ? BeanHelper.asString(values[2]):null;
				modules.add(new ProtectedModule(id, name, domain));
			}
			return modules;
		} finally {
			// Close errors are ignored so they cannot hide the result or an earlier exception.
			if (dataSourceSession != null) {
				try {
					dataSourceSession.close();
				} catch (Throwable t) {
					// Do nothing
				}
			}
		}
	}

	private void updateModules(String[] addedModules, String[] deletedModules)
			throws Exception {
		// With nothing to add or delete, no session is opened.
		if (ArrayUtils.isEmpty(addedModules) && ArrayUtils.isEmpty(deletedModules)) {
			return;
		}
		Set<String> moduleDomainNames = new HashSet<String>();
		RTXApplication application = rtx.getApplication();
		for (Iterator<?> i = application.getModelIds().iterator(); i.hasNext();) {
			RTXManager modelRtx = application.getRuntimeManager((String) i.next());
			String moduleDomainName = modelRtx.getAccessService().getModelElementDomainName();
			if (moduleDomainName != null) {
				moduleDomainNames.add(moduleDomainName);
			}
		}
		ClassModel modelElementClassModel = getModuleClassModel();
		DataSourceService dataSourceService = DataSourceService.get(
				modelElementClassModel.getDataSourceModel().getId(), rtx);
		DataSourceSession dataSourceSession = null;
		try {
			dataSourceSession = dataSourceService.getDataSource().openSession();
			if (!ArrayUtils.isEmpty(deletedModules)) {
				// The key attributes are selected so matching rows can be deleted by key, and the
				// id and domain are selected to match rows against the requested modules.
				QueryBuilder queryBuilder = QueryBuilder.from(modelElementClassModel.getId())
						.select(modelElementClassModel.getKeyAttributeIds()).select(new String[] {MODEL_ELEMENT_ID_ATTR});
				if (domainModel.getAttributeModel(MODEL_ELEMENT_DOMAIN_ATTR) != null) {
					queryBuilder.select(new String[] {MODEL_ELEMENT_DOMAIN_ATTR});
				}
				queryBuilder.selector().attributeCondition("modelElementId", "modelElementId").attribute(new String[] {MODEL_ELEMENT_ID_ATTR});
				Set<String> deletedModuleIds = new HashSet<String>();
				Set<ProtectedModule> deletedModuleSet = new HashSet<ProtectedModule>();
				for (int i = 0; i < deletedModules.length; i++) {
					// Rows are first fetched by id alone, then narrowed by id plus domain below.
					// For example, "orders|Orders|sales" contributes id "orders" and the module
					// ("orders", "sales").
					deletedModuleIds.add(StringUtils.substringBefore(deletedModules[i], "|"));
					String[] deletedModule = StringUtils.splitPreserveAllTokens(deletedModules[i], "|");
					deletedModuleSet.add(new ProtectedModule(deletedModule[0], null, deletedModule.length == 3 ? deletedModule[2] : null));
				}
				QueryContext queryContext = DefaultQueryContext.createNew().set("modelElementId", deletedModuleIds);
				ClassKey classKey = ClassKey.of(modelElementClassModel);
				ResultIterator<Object> resultIterator = dataSourceSession.iterate(queryBuilder.build(), queryContext);
				while (resultIterator.hasNext()) {
					Object result = resultIterator.next();
					// A single-column result may arrive as a bare value, so it is wrapped into a
					// one-element array to line up with the headers.
					Map<Object, Object> row = ResultAdapter.toMap(resultIterator.getHeaders(), result instanceof Object[] ? (Object[]) result : new Object[] {result});
					// a wrong module is its id in its domain: the module of the same id in another domain stays
					if (deletedModuleSet.contains(new ProtectedModule(BeanHelper.asString(row.get(MODEL_ELEMENT_ID_ATTR)), null,
							BeanHelper.asString(row.get(MODEL_ELEMENT_DOMAIN_ATTR))))) {
						// Only the first key attribute is collected, so deletion relies on a
						// single-attribute key.
						classKey.add(row.get(modelElementClassModel.getKeyAttributeIds().get(0)));
					}
				}
				if (!classKey.isEmpty()) {
					// Cascading is turned off for every association role, so deleting a module row
					// does not delete rows linked to it.
					PersisterHandler handler = new ContextAwarePersisterHandler(domainModel, context,
							rtx) {
						public boolean isCascadeDeleteRole(
								AssociationRoleModel role) {
							return false;
						}
					};
					dataSourceSession.createPersister(modelElementClassModel, handler).delete(classKey);

				}
			}
			// Deletions run before creations in the same session, so removing and re-adding the
			// same module in one request leaves one fresh row.
			if (!ArrayUtils.isEmpty(addedModules)) {
				AttributeModel modelElementId = domainModel.getAttributeModel(MODEL_ELEMENT_ID_ATTR);
				AttributeModel modelElementName = domainModel.getAttributeModel(MODEL_ELEMENT_NAME_ATTR);
				AttributeModel domainName = domainModel.getAttributeModel(MODEL_ELEMENT_DOMAIN_ATTR);
				for (int i = 0; i < addedModules.length; i++) {
					// Keeping empty tokens keeps the parts in place: "orders||sales" splits into
					// "orders", "" and "sales". An empty string gives an empty array and is
					// skipped.
					String[] protectedModule = StringUtils.splitPreserveAllTokens(addedModules[i], "|");
					if (!ArrayUtils.isEmpty(protectedModule)) {
						String moduleName = protectedModule.length > 1 ? protectedModule[1] : "";
						// A missing or empty name falls back to the id, matching the
						// ProtectedModule constructor.
						moduleName = StringUtils.defaultIfEmpty(moduleName, protectedModule[0]);
						ClassData data = new ClassData();
						data.set(modelElementId, protectedModule[0]);
						data.set(modelElementName, moduleName);
						// The domain is written only when the entity has the attribute and the key
						// carries a third part.
						if (domainName != null && protectedModule.length == 3) {
							data.set(domainName, protectedModule[2]);
						}
						dataSourceSession.createPersister(modelElementClassModel, new ContextAwarePersisterHandler(domainModel, context, rtx)).create(data);
					}
				}
			}
			// A single commit covers all deletions and creations; any earlier failure skips it,
			// and the error is wrapped in a WebException.
			dataSourceSession.commit();
		} catch (Throwable t) {
			throw new WebException("Unable to update modules", t);
		} finally {
			if (dataSourceSession != null) {
				try {
					dataSourceSession.close();
				} catch (Throwable t) {
					// Do nothing
				}
			}
		}
	}

	private ClassModel getModuleClassModel() {
		return domainModel.getClassModel(MODEL_ELEMENT_ENT_ID);
	}

	private Set<ProtectedModule> getMissingModules(Set<ProtectedModule> modules, Set<ProtectedModule> targetModules) {
		// Set difference by id and domain; for example, code {orders@sales, users@hr} minus
		// database {orders@sales} leaves {users@hr}.
		Set<ProtectedModule> result = new HashSet<ProtectedModule>(modules);
		result.removeAll(targetModules);
		return result;
	}
}
