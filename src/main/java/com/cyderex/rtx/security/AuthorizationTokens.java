package com.cyderex.rtx.security;

import com.cyderex.data.Beans;
import com.cyderex.data.DataException;
import com.cyderex.data.converters.ValueConverter;
import com.cyderex.data.ds.DataSourceSession;
import com.cyderex.data.model.AssociationRoleModel;
import com.cyderex.data.model.AttributeModel;
import com.cyderex.data.model.ClassModel;
import com.cyderex.data.model.DomainModel;
import com.cyderex.data.model.query.QueryBuilder;
import com.cyderex.data.query.DefaultQueryContext;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.context.NavigationContext;
import com.cyderex.rtx.context.Scope;
import com.cyderex.rtx.core.TransactionSupport;
import com.cyderex.rtx.datasource.DataSourceService;
import com.cyderex.rtx.model.ModelService;
import com.cyderex.rtx.ws.UserServicesModel;
import com.cyderex.rtx.ws.WSService;

import com.fasterxml.jackson.databind.node.ArrayNode;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.Hex;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;

/**
 * The tokens that authorize the calls of web and data services: a user logs in and gets a token,
 * kept in the user's token attribute (with its expiration date in tokenExpirationDate), and calls
 * with it in the Authorization header, or with the value that AuthorizationHelper signs with it
 * (<code>WR:base64(userName_milliseconds):base64(HmacSHA1)</code>).
 */
public final class AuthorizationTokens {

    private static final SecureRandom RANDOM = new SecureRandom();
    private static final String SIGNED_PREFIX = "WR:";
    private static final String HMAC_SHA1 = "HmacSHA1";
    /**
     * 15 minutes in milliseconds: 15 × 60 × 1000 = 900000.
     */
    private static final long SIGNATURE_VALIDITY = 15L * 60L * 1000L;

    /** Constructor. */
    private AuthorizationTokens() {
    }

    /**
     * Checks the token of a call: finds the user holding it (or whose token signs it), who becomes
     * the session user (UserCtxParam) of the call.
     * @param token the token, or the signed value, of the Authorization header
     * @param context the navigation context (its transaction, if one has begun, reads the user)
     * @param rtx the runtime manager
     * @return the identity of the token's user: token, userOID, userName and the names of roles
     * @throws PermissionException if no user holds the token, it has expired or its signature is wrong
     */
    public static UserIdentity checkAuthorization(String token, NavigationContext context, RTXManager rtx)
            throws PermissionException {
        try {
            ModelService ms = rtx.getModelService();
            DomainModel dm = ms.getDomainModel();
            UserServicesModel userServices = WSService.get(rtx).getUserServicesModel();
            // The user class of the web services model comes first; the model's User class is the
            // fallback.
            ClassModel userClass = userServices != null ? userServices.getUserClass() : dm.getClassModel("User");
            // A missing user class or a blank token is refused before any session is opened.
            if (userClass == null || token == null || token.trim().isEmpty()) {
                throw new PermissionException("Invalid authorization token");
            }
            // With a context, the session joins its transaction handler, so the user is read in
            // the transaction that has begun.
            DataSourceSession session = DataSourceService.get(userClass.getDataSourceModel(), rtx).getDataSource()
                    .openSession(context == null ? null : TransactionSupport.getTransactionHandler(context));
            try {
                boolean signed = token.startsWith(SIGNED_PREFIX);
                // A signed value has three colon-separated parts: prefix, base64 message, base64
                // signature. Any other count leaves message null, and the value is refused below.
                String[] parts = token.split(":");
                String message = signed && parts.length == 3
                        ? new String(Base64.decodeBase64(parts[1]), StandardCharsets.UTF_8) : null;
                String attributeId = signed ? "userName" : "token";
                // The user name is what precedes the last underscore, so names may hold
                // underscores: "a_b_123" gives "a_b". An unsigned value is looked up as the token
                // itself.
                String value = signed ? StringUtils.substringBeforeLast(StringUtils.defaultString(message), "_") : token;
                // At most one user is read; if several match, only the first is checked.
                QueryBuilder query = QueryBuilder.from(userClass.getId()).maxResults(1);
                query.selector().attributeCondition(attributeId).attribute(userClass.getAttributeModel(attributeId).getId());
                List<?> users = session.list(query.build(), DefaultQueryContext.createNew().set(attributeId, value));
                // The token must be set and unexpired for signed values too; the signature is
                // checked last because it is keyed with that token.
                if (users.isEmpty() || !hasValidToken(users.get(0), ms)
                        || signed && (message == null || !isValidSignature(message, parts[2], users.get(0), userClass))) {
                    throw new PermissionException("Invalid authorization token");
                }
                // Without a context the identity is still returned, but no session user is set.
                if (context != null) {
                    context.set("UserCtxParam", Beans.asString(Beans.getProperty(users.get(0),
                            userClass.getKeyAttributes().get(0).getPropertyName())), Scope.SESSION);
                }
                return identity(users.get(0), userClass, dm);
            } finally {
                session.close();
            }
        } catch (PermissionException e) {
            // A PermissionException passes through; any other failure becomes one, so callers only
            // ever see a refusal.
            throw e;
        } catch (Exception e) {
            throw new PermissionException("Unable to check the authorization token", e);
        }
    }

    /*
     * Checks a signed Authorization value (see AuthorizationHelper): the message
     * "userName_milliseconds", not older nor newer than SIGNATURE_VALIDITY, signed with HmacSHA1 keyed
     * with the user's token.
     */
    private static boolean isValidSignature(String message, String signature, Object user, ClassModel userClass)
            throws Exception {
        // A time that does not parse gives 0, which lies outside the window, so the check fails.
        long time = NumberUtils.toLong(StringUtils.substringAfterLast(message, "_"), 0L);
        // Math.abs makes the window symmetric: a time up to 15 minutes ahead of this clock is
        // accepted too.
        if (Math.abs(System.currentTimeMillis() - time) > SIGNATURE_VALIDITY) {
            return false;
        }
        String userToken = Beans.asString(Beans.getProperty(user,
                userClass.getAttributeModel("token").getPropertyName()));
        Mac mac = Mac.getInstance(HMAC_SHA1);
        mac.init(new SecretKeySpec(userToken.getBytes(StandardCharsets.UTF_8), HMAC_SHA1));
        // MessageDigest.isEqual takes a time that does not depend on where the two byte arrays
        // first differ.
        return MessageDigest.isEqual(mac.doFinal(message.getBytes(StandardCharsets.UTF_8)),
                Base64.decodeBase64(signature));
    }

    private static UserIdentity identity(Object user, ClassModel userClass, DomainModel dm) throws DataException {
        UserIdentity identity = new UserIdentity();
        // Only attributes the user class defines are copied, keyed by property name rather than
        // attribute id; a null value is put as JSON null.
        for (String id : new String[] {"token", "userOID", "userName"}) {
            AttributeModel attribute = userClass.getAttributeModel(id);
            if (attribute != null) {
                Object value = Beans.getProperty(user, attribute.getPropertyName());
                identity.put(attribute.getPropertyName(), value == null ? null : value.toString());
            }
        }
        // roles is always present, and stays empty when the model lacks User2Role or roleName.
        ArrayNode roles = identity.putArray("roles");
        AssociationRoleModel userToRole = dm.getAssociationRoleModel("User2Role");
        AttributeModel roleName = dm.getAttributeModel("roleName");
        if (userToRole != null && roleName != null) {
            for (Object role : (Collection<?>) Beans.getProperty(user, userToRole.getPropertyName())) {
                roles.add(Beans.asString(Beans.getProperty(role, roleName.getPropertyName())));
            }
        }
        return identity;
    }

    /**
     * Tells whether a user holds a token that has not expired.
     * @param user the user bean
     * @param ms the model service
     * @return true if the token is set and its expiration date (if any) is to come
     * @throws DataException if the user cannot be read
     */
    public static boolean hasValidToken(Object user, ModelService ms) throws DataException {
        DomainModel dm = ms.getDomainModel();
        AttributeModel tokenAttribute = dm.getAttributeModel("token");
        Object token = tokenAttribute == null ? null : Beans.getProperty(user, tokenAttribute.getPropertyName());
        // A blank token counts as no token.
        if (token == null || token.toString().trim().isEmpty()) {
            return false;
        }
        AttributeModel expiration = dm.getAttributeModel("tokenExpirationDate");
        Object date = expiration == null ? null : Beans.getProperty(user, expiration.getPropertyName());
        // No expiration attribute or no date means the token does not expire; a date equal to now
        // counts as expired.
        return date == null || ((Timestamp) ValueConverter.convert(date, Timestamp.class)).getTime() > System.currentTimeMillis();
    }

    /**
     * Computes a new token for a user.
     * @param username the user name
     * @param password the password
     * @return the token: 64 hexadecimal digits, unique
     */
    public static String computeToken(String username, String password) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // The credentials and nanoTime are mixed with 32 random bytes, so two calls with the
            // same credentials still give different tokens. SHA-256 gives 32 bytes, that is 64 hex
            // digits.
            digest.update((username + ":" + password + ":" + System.nanoTime() + ":").getBytes(StandardCharsets.UTF_8));
            digest.update(randomBytes(32));
            return Hex.encodeHexString(digest.digest());
        } catch (Exception e) {
            // Every Java platform must provide SHA-256, so this is not expected; it is unchecked
            // so callers need not catch it.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Computes a new random secret key, with which the BLOB identifiers of a user are signed.
     * @return the key: 32 hexadecimal digits
     */
    public static String computeSecretKey() {
        // 16 random bytes give 32 hex digits.
        return Hex.encodeHexString(randomBytes(16));
    }

    private static byte[] randomBytes(int count) {
        byte[] bytes = new byte[count];
        RANDOM.nextBytes(bytes);
        return bytes;
    }
}
