package com.cyderex.rtx.ws;

import com.cyderex.data.model.AttributeModel;
import com.cyderex.data.model.ClassModel;
import com.cyderex.data.model.DomainModel;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.model.RoleModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.dom4j.Element;

/**
 * The user services of the model (login, registration, update of the calling user), read from the
 * <code>&lt;UserServices&gt;</code> element of _model.descr:
 * <pre>
 * &lt;UserServices userClass="User" login="true" registration="true" update="true"
 *     tokenDuration="(seconds a token lasts; default: forever)" assignedRoles="(role names given to
 *     registered and updated users)" readAttributes="(attribute ids sent to the user; default:
 *     all but password and secretKey)" writeAttributes="(attribute ids the user may write; default:
 *     all but the key, derived ones, password, token, tokenExpirationDate and secretKey)"
 *     exportedRoles="(role chains, role ids joined by dots, whose target keys are sent)"/&gt;
 * </pre>
 */
public class UserServicesModel {

    /**
     * Default read exclusions, used only when readAttributes is absent. An explicit readAttributes
     * list replaces them, so an id listed there is sent.
     */
    private static final Set<String> HIDDEN = new LinkedHashSet<String>(Arrays.asList("password", "secretKey"));
    /**
     * Default write exclusions, used only when writeAttributes is absent, together with the key
     * and derived checks.
     */
    private static final Set<String> PROTECTED = new LinkedHashSet<String>(
            Arrays.asList("password", "token", "tokenExpirationDate", "secretKey"));

    private final ClassModel userClass;
    private final boolean loginAllowed;
    private final boolean registrationAllowed;
    private final boolean updateAllowed;
    private final long tokenDuration;
    private final List<RoleModel> assignedRoles = new ArrayList<RoleModel>();
    private final Set<String> readAttributes;
    private final Set<String> writeAttributes;
    private final Set<String> associationRoles = new LinkedHashSet<String>();

    private UserServicesModel(Element element, DomainModel dm) throws RTXException {
        // userClass defaults to "User". An unknown id fails the whole read.
        this.userClass = dm.getClassModel(element.attributeValue("userClass", "User"));
        if (userClass == null) {
            throw new RTXException("Unknown user class " + element.attributeValue("userClass", "User"));
        }
        // Login is on unless the value is exactly "false". Registration and update are off unless
        // exactly "true", so "True" leaves them off.
        this.loginAllowed = !"false".equals(element.attributeValue("login"));
        this.registrationAllowed = "true".equals(element.attributeValue("registration"));
        this.updateAllowed = "true".equals(element.attributeValue("update"));
        String duration = element.attributeValue("tokenDuration");
        // Seconds in the descriptor, milliseconds here: 3600 gives 3600000. An absent value gives
        // -1, meaning no expiry, but an explicit "-1" gives -1000. A non-number throws
        // NumberFormatException.
        this.tokenDuration = duration == null ? -1L : Long.parseLong(duration.trim()) * 1000L;
        for (String name : words(element.attributeValue("assignedRoles"))) {
            // Names are not checked against anything. A new RoleModel is built for each name.
            assignedRoles.add(new RoleModel(name));
        }
        this.readAttributes = element.attributeValue("readAttributes") == null ? null
                : words(element.attributeValue("readAttributes"));
        this.writeAttributes = element.attributeValue("writeAttributes") == null ? null
                : words(element.attributeValue("writeAttributes"));
        for (String chain : words(element.attributeValue("exportedRoles"))) {
            // Only the existence of each role id is checked, so an unknown one fails at read time.
            // The chain itself is kept as the dotted string.
            for (String roleId : chain.split("\\.")) {
                if (dm.getAssociationRoleModel(roleId) == null) {
                    throw new RTXException("Unknown exported role " + roleId);
                }
            }
            associationRoles.add(chain);
        }
    }

    /**
     * Reads the user services of a module.
     * @param rtx the runtime manager
     * @return the user services model, or null when the model has none
     * @throws RTXException if the element refers to unknown classes or roles
     */
    static UserServicesModel read(RTXManager rtx) throws RTXException {
        Element element = rtx.getModelService().getDescriptor().element("UserServices");
        return element == null ? null : new UserServicesModel(element, rtx.getModelService().getDomainModel());
    }

    /**
     * Unlike DataServicesModel's words, this accepts null, giving an empty set, and keeps
     * first-seen order.
     */
    private static Set<String> words(String text) {
        Set<String> words = new LinkedHashSet<String>();
        if (text != null) {
            words.addAll(Arrays.asList(text.trim().split("[\\s,]+")));
            words.remove("");
        }
        return words;
    }

    /** @return the class of the users */
    public ClassModel getUserClass() {
        return userClass;
    }

    /** @return true if users may log in (and call the data services) */
    public boolean isLoginAllowed() {
        return loginAllowed;
    }

    /** @return true if users may register */
    public boolean isRegistrationAllowed() {
        return registrationAllowed;
    }

    /** @return true if users may update their data */
    public boolean isUpdateAllowed() {
        return updateAllowed;
    }

    /** @return the milliseconds a token lasts, -1 for ever */
    public long getTokenDuration() {
        return tokenDuration;
    }

    /** @return the roles given to registered and updated users */
    public List<RoleModel> getAssignedRoles() {
        return Collections.unmodifiableList(assignedRoles);
    }

    /** @return the exported role chains (role ids joined by dots) */
    public Set<String> getAssociationRoles() {
        return Collections.unmodifiableSet(associationRoles);
    }

    /**
     * Tells whether an attribute of the user class is sent to the user.
     * @param attribute the attribute
     * @return true if readable
     */
    public boolean isReadAllowed(AttributeModel attribute) {
        // An explicit list is the whole rule. Without one, everything except password and
        // secretKey is readable.
        return readAttributes != null ? readAttributes.contains(attribute.getId()) : !HIDDEN.contains(attribute.getId());
    }

    /**
     * Tells whether the user may write an attribute of the user class.
     * @param attribute the attribute
     * @return true if writable
     */
    public boolean isWriteAllowed(AttributeModel attribute) {
        // An explicit list is the only check, so it may allow the key or derived attributes.
        if (writeAttributes != null) {
            return writeAttributes.contains(attribute.getId());
        }
        return !attribute.isKey() && !attribute.isDerived() && !attribute.isComplexDerived()
                && !PROTECTED.contains(attribute.getId());
    }
}
