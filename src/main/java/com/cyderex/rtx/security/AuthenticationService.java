package com.cyderex.rtx.security;

import com.cyderex.data.crypto.CryptAlgorithm;
import com.cyderex.data.crypto.CryptAlgorithm2;
import com.cyderex.data.ds.DataSourceSession;
import com.cyderex.data.model.AttributeModel;
import com.cyderex.data.model.ClassModel;
import com.cyderex.data.model.DomainModel;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.beans.BeanHelper;
import com.cyderex.rtx.context.NavigationContext;
import com.cyderex.rtx.context.Scope;
import com.cyderex.rtx.core.AbstractService;
import com.cyderex.rtx.datasource.DataSourceService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.beanutils.PropertyUtils;
import org.dom4j.Element;

/**
 * The built-in service (<code>_authentication</code>) that logs users in: it checks a user name
 * and password against the model's User class and sets the session parameters UserCtxParam (the
 * user's oid) and RoleCtxParam (the oid of the user's first role).
 */
public class AuthenticationService extends AbstractService {

    /**
     * Constructor.
     * @param id the service id
     * @param rtx the runtime manager
     * @param descr null for the built-in service
     */
    public AuthenticationService(String id, RTXManager rtx, Element descr) {
        super(id, rtx, descr);
    }

    /**
     * Logs a user in.
     * @param userName the user name, compared regardless of case
     * @param password the password, or null for a user that a credentials service has authenticated
     * @param context the navigation context
     * @throws PermissionException if no user has that name and password
     * @throws RTXException if the users cannot be read
     */
    public void performLogin(String userName, String password, NavigationContext context) throws RTXException {
        // findUser compares names case-insensitively and returns the first match, or null when no
        // user has that name.
        Object user = findUser(userName);
        AttributeModel passwordAttribute = getModelService().getDomainModel().getAttributeModel("password");
        // A null password skips the check, as for a user a credentials service has authenticated.
        // The user is tested for null first, so its password property is never read on a missing
        // user.
        if (user == null || password != null && !checkPassword(passwordAttribute, password,
                BeanHelper.asString(BeanHelper.getBeanProperty(user, passwordAttribute.getPropertyName(), this)))) {
            throw new PermissionException("Invalid user name or password");
        }
        List<Object> roles = getRoles(user);
        ClassModel userClass = getModelService().getDomainModel().getClassModel("User");
        // UserCtxParam holds only the first key attribute of User, as a string; with a composite
        // key the other attributes are left out.
        context.set("UserCtxParam", BeanHelper.asString(BeanHelper.getBeanProperty(user,
                userClass.getKeyAttributes().get(0).getPropertyName(), this)), Scope.SESSION);
        // RoleCtxParam is null for a user with no roles, otherwise the roleOID of the first role
        // in the collection's iteration order.
        context.set("RoleCtxParam", roles.isEmpty() ? null : BeanHelper.asString(BeanHelper.getBeanProperty(
                roles.get(0), getModelService().getDomainModel().getAttributeModel("roleOID").getPropertyName(), this)),
                Scope.SESSION);
        // The session parameters have just changed, so the modules kept for the previous user are
        // dropped and computed again for this one.
        AccessibleModules.invalidate(context);
        logInfo("User '" + userName + "' logged in");
    }

    /**
     * A CryptAlgorithm2 verifies against the stored value itself. Otherwise the input is
     * encrypted, or kept plain when no algorithm is set, and compared as a string; a null stored
     * value never matches.
     */
    private static boolean checkPassword(AttributeModel attribute, String password, String stored) {
        CryptAlgorithm crypt = attribute.getCryptAlgorithm();
        if (crypt instanceof CryptAlgorithm2) {
            return ((CryptAlgorithm2) crypt).verify(password, stored);
        }
        return (crypt == null ? password : crypt.encrypt(password)).equals(stored);
    }

    private Object findUser(String userName) throws RTXException {
        DomainModel dm = getModelService().getDomainModel();
        ClassModel userClass = dm.getClassModel("User");
        DataSourceSession session = null;
        try {
            session = DataSourceService.get(userClass.getDataSourceModel(), getManager()).getDataSource().openSession();
            // The name is bound as a parameter, lowered to match lower() in the query; only class
            // and property names are joined into the text.
            List<?> users = session.getHibernateSession().createQuery("from " + userClass.getBeanClass().getName()
                    + " u where lower(u." + dm.getAttributeModel("userName").getPropertyName() + ") = :name")
                    .setParameter("name", userName.toLowerCase()).list();
            // The roles are read while the Hibernate session is still open, so the association is
            // loaded before finally closes the session; the result itself is dropped.
            if (!users.isEmpty()) {
                getRoles(users.get(0));
            }
            return users.isEmpty() ? null : users.get(0);
        } catch (Exception e) {
            throw new RTXException("Unable to read the user '" + userName + "'", e);
        } finally {
            if (session != null) {
                session.close();
            }
        }
    }

    /**
     * Returns the roles (Role objects) of a user, through the role User2Role.
     * @param user the user object
     * @return the roles
     * @throws RTXException if they cannot be read
     */
    List<Object> getRoles(Object user) throws RTXException {
        // A null collection gives an empty list; the list returned is always a new one that
        // callers may change.
        try {
            String property = getModelService().getDomainModel().getAssociationRoleModel("User2Role").getPropertyName();
            Collection<?> roles = (Collection<?>) PropertyUtils.getProperty(user, property);
            return roles == null ? new ArrayList<Object>() : new ArrayList<Object>(roles);
        } catch (Exception e) {
            throw new RTXException("Unable to read the roles of the user", e);
        }
    }

    /**
     * Returns the names of the roles of a user.
     * @param userOid the user oid
     * @return the role names
     * @throws RTXException if they cannot be read
     */
    public List<String> getRoleNames(String userOid) throws RTXException {
        DomainModel dm = getModelService().getDomainModel();
        ClassModel userClass = dm.getClassModel("User");
        DataSourceSession session = null;
        try {
            session = DataSourceService.get(userClass.getDataSourceModel(), getManager()).getDataSource().openSession();
            // str() turns the key into a string so that it matches the string oid from the session
            // whatever the key's type. uniqueResult fails on more than one match, which ends as an
            // RTXException below.
            Object user = session.getHibernateSession().createQuery("from " + userClass.getBeanClass().getName()
                    + " u where str(u." + userClass.getKeyAttributes().get(0).getPropertyName() + ") = :oid")
                    .setParameter("oid", userOid).uniqueResult();
            List<String> names = new ArrayList<String>();
            if (user != null) {
                for (Object role : getRoles(user)) {
                    names.add(BeanHelper.asString(BeanHelper.getBeanProperty(role,
                            dm.getAttributeModel("roleName").getPropertyName(), this)));
                }
            }
            return names;
        } catch (RTXException e) {
            throw e;
        } catch (Exception e) {
            throw new RTXException("Unable to read the roles of user " + userOid, e);
        } finally {
            if (session != null) {
                session.close();
            }
        }
    }
}
