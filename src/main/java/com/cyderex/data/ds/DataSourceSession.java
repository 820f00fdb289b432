package com.cyderex.data.ds;

import com.cyderex.data.Beans;
import com.cyderex.data.DataException;
import com.cyderex.data.blob.Blob;
import com.cyderex.data.blob.BlobFactory;
import com.cyderex.data.blob.BlobSerializer;
import com.cyderex.data.blob.EmptyBlob;
import com.cyderex.data.blob.FileBlob;
import com.cyderex.data.converters.ValueConverter;
import com.cyderex.data.ds.persisters.ClassData;
import com.cyderex.data.ds.persisters.DeleteHistory;
import com.cyderex.data.ds.persisters.PersisterHandler;
import com.cyderex.data.model.AssociationRoleModel;
import com.cyderex.data.model.AttributeModel;
import com.cyderex.data.model.BlobAttributeModel;
import com.cyderex.data.model.Cardinality;
import com.cyderex.data.model.ClassModel;
import com.cyderex.data.model.DomainModel;
import com.cyderex.data.model.query.Query;
import com.cyderex.data.query.ClassKey;
import com.cyderex.data.query.QueryContext;
import com.cyderex.data.query.ResultIterator;
import com.cyderex.data.query.ResultList;
import com.cyderex.data.validation.ValidationError;
import com.cyderex.data.validation.ValidationException;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;

/**
 * A Hibernate session on a data source, in a transaction: it runs queries, reads objects and
 * creates the persisters that write them. A session of a unit of work is committed and closed by
 * its {@link DataSource.TransactionHandler}; another one by its caller.
 */
public class DataSourceSession {

    private final DataSource dataSource;
    private final DomainModel dm;
    private final Session session;
    private final DataSource.TransactionHandler handler;
    private Transaction transaction;
    /**
     * Set by the persisters once they write, and cleared on commit or rollback. The data source is
     * told of changes only when a transaction this session owns commits.
     */
    private boolean changed;

    DataSourceSession(DataSource dataSource, SessionFactory sessionFactory, DataSource.TransactionHandler handler)
            throws DataException {
        this.dataSource = dataSource;
        this.dm = dataSource.getDomainModel();
        this.handler = handler;
        try {
            this.session = sessionFactory.openSession();
            // A transaction begins at once, so every session has one; commit() begins the next.
            this.transaction = session.beginTransaction();
        } catch (RuntimeException e) {
            throw new DataException("Unable to open a session on " + dataSource.getDataSourceModel().getId(), e);
        }
    }

    /**
     * Returns the rows of a query (see {@link ResultIterator} for their form).
     * @param query the query
     * @param context the parameter values
     * @return the rows
     * @throws DataException if the query fails
     */
    @SuppressWarnings("unchecked")
    public <T> ResultList<T> list(Query query, QueryContext context) throws DataException {
        // Built before the try because the error message names it. A failure in toHql therefore is
        // not wrapped here.
        Query.Hql hql = query.toHql(dm, context);
        try {
            org.hibernate.query.Query<?> hibernateQuery = session.createQuery(hql.text);
            for (Map.Entry<String, Object> parameter : hql.parameters.entrySet()) {
                // A collection value is bound as a list, so one named parameter in an "in (:p)"
                // expands to one bind per element.
                if (parameter.getValue() instanceof Collection) {
                    hibernateQuery.setParameterList(parameter.getKey(), (Collection<?>) parameter.getValue());
                } else {
                    hibernateQuery.setParameter(parameter.getKey(), parameter.getValue());
                }
            }
            // Zero means no offset and no limit, so only positive values are applied.
            if (hql.firstResult > 0) {
                hibernateQuery.setFirstResult(hql.firstResult);
            }
            if (hql.maxResults > 0) {
                hibernateQuery.setMaxResults(hql.maxResults);
            }
            // The cast is not checked: the element type is whatever the query selects.
            return new ResultList<T>(hql.headers, (List<T>) hibernateQuery.list());
        } catch (RuntimeException e) {
            throw new DataException("Unable to run the query " + hql, e);
        }
    }

    /**
     * Returns the rows of a query as an iterator.
     * @param query the query
     * @param context the parameter values
     * @return the iterator
     * @throws DataException if the query fails
     */
    public <T> ResultIterator<T> iterate(Query query, QueryContext context) throws DataException {
        // The whole result is read first; the iterator walks a list already in memory.
        ResultList<T> rows = list(query, context);
        return new ResultIterator<T>(rows.getHeaders(), rows.iterator());
    }

    /**
     * Returns an object.
     * @param classModel the class
     * @param key the key (its first key is read)
     * @return the bean, or null when there is none
     * @throws DataException if the read fails
     */
    public Object get(ClassModel classModel, ClassKey key) throws DataException {
        // An invalid key returns null without a query.
        if (!ClassKey.isValid(key)) {
            return null;
        }
        // Only the value of the key attribute is read; any other values in the key are ignored.
        return load(classModel, key.get(key.getKeyAttribute()));
    }

    /**
     * Writes the pending changes and reads an object again.
     * @param bean the bean
     * @throws DataException if the read fails
     */
    public void refresh(Object bean) throws DataException {
        try {
            // The flush comes first because refresh reloads the state from the database and would
            // otherwise drop changes not yet written.
            session.flush();
            session.refresh(bean);
        } catch (RuntimeException e) {
            throw new DataException("Unable to refresh " + bean, e);
        }
    }

    /**
     * Returns the persister of the objects of a class.
     * @param classModel the class
     * @param persisterHandler the policy, or null for the default one
     * @return the persister
     */
    public ClassPersister createPersister(ClassModel classModel, PersisterHandler persisterHandler) {
        return new ClassPersister(classModel, persisterHandler);
    }

    /**
     * Returns the persister of the links of a role.
     * @param role the role
     * @param persisterHandler the policy, or null for the default one
     * @return the persister
     */
    public RolePersister createPersister(AssociationRoleModel role, PersisterHandler persisterHandler) {
        return new RolePersister(role);
    }

    /** @return the unit of work of the session, or null for a session with its own transaction */
    public DataSource.TransactionHandler getTransactionHandler() {
        return handler;
    }

    /** @return the Hibernate session */
    public Session getHibernateSession() {
        return session;
    }

    /**
     * Commits the transaction and begins a new one; within a unit of work, only writes the
     * pending changes, the unit of work committing them.
     * @throws DataException if the commit fails
     */
    public void commit() throws DataException {
        // Within a unit of work this only flushes. The flag stays set until the handler commits or
        // rolls back.
        if (handler != null) {
            try {
                session.flush();
            } catch (RuntimeException e) {
                throw new DataException("Unable to write the changes", e);
            }
            return;
        }
        commitTransaction();
        // A new transaction keeps the session usable after the commit.
        transaction = session.beginTransaction();
    }

    /**
     * Rolls back what is not committed and closes the session; does nothing within a unit of work.
     */
    public void close() {
        // A session of a unit of work stays open for its handler.
        if (handler == null) {
            rollbackTransaction();
            closeSession();
        }
    }

    /**
     * The flush comes before the commit so that pending changes are part of it.
     */
    void commitTransaction() throws DataException {
        try {
            session.flush();
            transaction.commit();
        } catch (RuntimeException e) {
            throw new DataException("Unable to commit the transaction", e);
        }
        // This is reached only after a successful commit. A failed commit throws first and leaves
        // the flag set.
        if (changed) {
            changed = false;
            dataSource.changed();
        }
    }

    void rollbackTransaction() {
        try {
            // Rolling back a transaction that is no longer active would throw.
            if (transaction.isActive()) {
                transaction.rollback();
            }
        } catch (RuntimeException e) {
            // the session is closed next
        }
        // Changes that were rolled back are never reported.
        changed = false;
    }

    void closeSession() {
        try {
            session.close();
        } catch (RuntimeException e) {
            // already closed
        }
    }

    private Object load(ClassModel classModel, Object id) throws DataException {
        try {
            // The id is converted to the type of the first key attribute; a null result returns
            // null without a query. The entity name is the bean class name.
            Object key = ValueConverter.convert(id, classModel.getKeyAttributes().get(0).getType().getJavaClass());
            return key == null ? null : session.get(classModel.getBeanClass().getName(), (Serializable) key);
        } catch (RuntimeException e) {
            throw new DataException("Unable to read the object " + id + " of " + classModel.getNameAndId(), e);
        }
    }

    /**
     * Like load, but a missing object is an error.
     */
    private Object require(ClassModel classModel, Object id) throws DataException {
        Object bean = load(classModel, id);
        if (bean == null) {
            throw new DataException("No object of " + classModel.getNameAndId() + " has the key " + id);
        }
        return bean;
    }

    /**
     * Sets the field directly, not through a setter. It walks from the bean's class up to Object,
     * so a field in a subclass shadows one of the same name above it.
     */
    private static void write(Object bean, String property, Object value) throws DataException {
        for (Class<?> c = bean.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(property);
                field.setAccessible(true);
                field.set(bean, value);
                return;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (Exception e) {
                throw new DataException("Unable to write property " + property + " of " + bean.getClass().getName(), e);
            }
        }
        throw new DataException("No property " + property + " in " + bean.getClass().getName());
    }

    @SuppressWarnings("unchecked")
    private static Set<Object> set(Object bean, AssociationRoleModel role) throws DataException {
        // A null collection is replaced by a new set stored in the bean, so add and remove always
        // act on the bean's own set.
        Set<Object> set = (Set<Object>) Beans.getProperty(bean, role.getPropertyName());
        if (set == null) {
            set = new HashSet<Object>();
            write(bean, role.getPropertyName(), set);
        }
        return set;
    }

    /**
     * Both ends are updated so the inverse role stays consistent in memory.
     */
    private static void link(Object source, AssociationRoleModel role, Object target) throws DataException {
        attach(source, role, target);
        attach(target, role.getInverseRole(), source);
    }

    private static void attach(Object source, AssociationRoleModel role, Object target) throws DataException {
        // A multi-valued role adds to a set, so linking twice keeps one entry. A single-valued
        // role first unlinks its old target: if A points to B and is linked to C, B's inverse side
        // loses A before A points to C.
        if (role.getMaxCard() == Cardinality.MULTIPLE) {
            set(source, role).add(target);
        } else {
            Object old = Beans.getProperty(source, role.getPropertyName());
            if (old != null && old != target) {
                unlink(source, role, old);
            }
            write(source, role.getPropertyName(), target);
        }
    }

    private static void unlink(Object source, AssociationRoleModel role, Object target) throws DataException {
        detach(source, role, target);
        detach(target, role.getInverseRole(), source);
    }

    /**
     * A single-valued end is cleared only if it still points to this very target, so a stale pair
     * never clears another link.
     */
    private static void detach(Object source, AssociationRoleModel role, Object target) throws DataException {
        if (role.getMaxCard() == Cardinality.MULTIPLE) {
            set(source, role).remove(target);
        } else if (Beans.getProperty(source, role.getPropertyName()) == target) {
            write(source, role.getPropertyName(), null);
        }
    }

    /**
     * The values are copied so that callers can unlink while iterating; unlink changes the bean's
     * own set.
     */
    private static List<Object> related(Object bean, AssociationRoleModel role) throws DataException {
        List<Object> result = new ArrayList<Object>();
        Object value = Beans.getProperty(bean, role.getPropertyName());
        if (value instanceof Collection) {
            result.addAll((Collection<?>) value);
        } else if (value != null) {
            result.add(value);
        }
        return result;
    }

    /**
     * Creates, updates and deletes the objects of a class. Written values are converted to the
     * attributes' types and encrypted by their crypt algorithm (a value that does not convert fails
     * with a ValidationException naming its attribute, whose message key is the capitalized type
     * name and "Validation"); BLOBs are copied into the BLOB directory; time-stamp attributes are
     * set; derived attributes are left out.
     */
    public final class ClassPersister {
        private final ClassModel classModel;
        private final PersisterHandler persisterHandler;
        /**
         * Only the first key attribute is used.
         */
        private final AttributeModel key;

        ClassPersister(ClassModel classModel, PersisterHandler persisterHandler) {
            this.classModel = classModel;
            this.persisterHandler = persisterHandler;
            this.key = classModel.getKeyAttributes().get(0);
        }

        /**
         * Creates an object: an integer key is generated, a string key without value is a UUID.
         * @param data the attribute values and the objects to connect
         * @return the bean
         * @throws DataException if the object cannot be written
         */
        public Object create(ClassData data) throws DataException {
            try {
                // The bean class needs an accessible no-argument constructor.
                Object bean = classModel.getBeanClass().newInstance();
                for (Map.Entry<AttributeModel, Object> entry : data.getAttributeValues().entrySet()) {
                    // Key values are written only for string keys; other keys are left to the
                    // generator.
                    if (!entry.getKey().isKey() || key.getType().getJavaClass() == String.class) {
                        setAttribute(bean, entry.getKey(), entry.getValue());
                    }
                }
                // A string key still null after the values are written gets a random UUID.
                if (key.getType().getJavaClass() == String.class && Beans.getProperty(bean, key.getPropertyName()) == null) {
                    write(bean, key.getPropertyName(), UUID.randomUUID().toString());
                }
                // Set before save so the insert carries them.
                setTimestamps(bean, true);
                // Saved before the roles are connected, so the bean is persistent before targets
                // refer back to it.
                session.save(classModel.getBeanClass().getName(), bean);
                connectRoles(bean, data);
                changed = true;
                return bean;
            } catch (DataException e) {
                throw e;
            } catch (Exception e) {
                throw new DataException("Unable to create an object of " + classModel.getNameAndId(), e);
            }
        }

        /**
         * Updates objects: their attributes (not their key) and the objects to connect.
         * @param classKey the keys of the objects
         * @param data the attribute values and the objects to connect
         * @return the number of objects found and updated
         * @throws DataException if an object cannot be written
         */
        public int update(ClassKey classKey, ClassData data) throws DataException {
            int count = 0;
            try {
                // Keys without an object are skipped and not counted. For example, three keys with
                // one missing return 2.
                for (Object id : classKey.getValues(key)) {
                    Object bean = load(classModel, id);
                    if (bean == null) {
                        continue;
                    }
                    for (Map.Entry<AttributeModel, Object> entry : data.getAttributeValues().entrySet()) {
                        // The key is never changed by an update.
                        if (!entry.getKey().isKey()) {
                            setAttribute(bean, entry.getKey(), entry.getValue());
                        }
                    }
                    // Only the update time stamp is set here.
                    setTimestamps(bean, false);
                    connectRoles(bean, data);
                    changed = true;
                    count++;
                }
                return count;
            } catch (DataException e) {
                throw e;
            } catch (RuntimeException e) {
                throw new DataException("Unable to update " + classKey, e);
            }
        }

        /**
         * Deletes objects, disconnecting (or, as the handler says, deleting) their related objects,
         * and records their keys in the delete history.
         * @param classKey the keys of the objects
         * @return the number of objects found and deleted
         * @throws DataException if an object cannot be deleted
         */
        public int delete(ClassKey classKey) throws DataException {
            int count = 0;
            try {
                for (Object id : classKey.getValues(key)) {
                    Object bean = load(classModel, id);
                    if (bean != null) {
                        deleteBean(bean);
                        count++;
                    }
                }
                return count;
            } catch (DataException e) {
                throw e;
            } catch (RuntimeException e) {
                throw new DataException("Unable to delete " + classKey, e);
            }
        }

        private void deleteBean(Object bean) throws DataException {
            // All outgoing links are removed before the delete, so no loaded object still refers
            // to the bean.
            for (AssociationRoleModel role : classModel.getOutgoingRoles()) {
                boolean cascade = persisterHandler != null && persisterHandler.isCascadeDeleteRole(role);
                for (Object target : related(bean, role)) {
                    unlink(bean, role, target);
                    // Only targets held by this session are cascaded. Because the link was removed
                    // first, the recursive delete does not reach this bean again through the
                    // inverse role.
                    if (cascade && session.contains(target)) {
                        new ClassPersister(role.getTargetClassModel(), persisterHandler).deleteBean(target);
                    }
                }
            }
            // The key string is taken before the delete, while the bean still holds its values.
            String keyValue = ClassKey.of(classModel).setFrom(bean).getStringValue();
            session.delete(classModel.getBeanClass().getName(), bean);
            // Saved in the same session, so the history row commits or rolls back with the
            // deletion.
            DeleteHistory.record(session, classModel, keyValue);
            changed = true;
        }

        /**
         * Every target must exist (require throws). For a single-valued role, each link replaces
         * the previous one, so the last key wins.
         */
        private void connectRoles(Object bean, ClassData data) throws DataException {
            for (Map.Entry<AssociationRoleModel, List<ClassKey>> entry : data.getRoleKeys().entrySet()) {
                AssociationRoleModel role = entry.getKey();
                for (ClassKey targets : entry.getValue()) {
                    for (Object targetId : targets.getValues(targets.getKeyAttribute())) {
                        link(bean, role, require(role.getTargetClassModel(), targetId));
                    }
                }
            }
        }

        private void setTimestamps(Object bean, boolean created) throws DataException {
            // One instant for both stamps, so a new object has equal create and update times.
            Timestamp now = new Timestamp(System.currentTimeMillis());
            AttributeModel createTs = classModel.getSpecialAttributeModel("createTimestamp", true);
            AttributeModel updateTs = classModel.getSpecialAttributeModel("updateTimestamp", true);
            if (created && createTs != null) {
                write(bean, createTs.getPropertyName(), ValueConverter.convert(now, createTs.getType().getJavaClass()));
            }
            if (updateTs != null) {
                write(bean, updateTs.getPropertyName(), ValueConverter.convert(now, updateTs.getType().getJavaClass()));
            }
        }

        private void setAttribute(Object bean, AttributeModel attribute, Object value) throws DataException {
            // Values of derived attributes are dropped silently.
            if (attribute.isDerived() || attribute.isComplexDerived()) {
                return;
            }
            Object converted;
            if (attribute instanceof BlobAttributeModel) {
                converted = storeBlob(value, (BlobAttributeModel) attribute);
            } else {
                try {
                    converted = ValueConverter.convert(value, attribute.getType().getJavaClass());
                } catch (RuntimeException e) {
                    String message = "Invalid value '" + value + "' of " + attribute.getNameAndId();
                    // The message key is the capitalized type name plus "Validation"; for example,
                    // a type named integer gives IntegerValidation.
                    throw new DataException(message, new ValidationException(message, e).addError(new ValidationError(
                            StringUtils.capitalize(attribute.getType().typeName) + "Validation").element(attribute)
                            .arg("propertyName", attribute.getName()).arg("propertyValue", value)));
                }
                // The converted value's string form is encrypted, and that string is written. Null
                // is never encrypted.
                if (converted != null && attribute.getCryptAlgorithm() != null) {
                    converted = attribute.getCryptAlgorithm().encrypt(converted.toString());
                }
            }
            write(bean, attribute.getPropertyName(), converted);
        }

        private Blob storeBlob(Object value, BlobAttributeModel attribute) throws DataException {
            Blob blob = value instanceof String ? BlobFactory.newBlob((String) value, dm) : (Blob) value;
            // Null or the empty BLOB clears the attribute.
            if (blob == null || blob == EmptyBlob.INSTANCE) {
                return null;
            }
            // A file already under the BLOB directory is not copied again, so rewriting an
            // unchanged BLOB adds no file.
            if (blob instanceof FileBlob && isStored(((FileBlob) blob).getFile())) {
                return blob;
            }
            // Only the last path segment is kept, so the file lands directly in its new directory.
            String name = FilenameUtils.getName(blob.getName());
            if (name == null || name.isEmpty()) {
                name = attribute.getBlobDefaultName() != null ? attribute.getBlobDefaultName() : attribute.getPropertyName();
            }
            // Each BLOB gets its own random directory, so equal file names never collide:
            // blobDir/<uuid>/report.pdf.
            File file = new File(new File(dm.getBlobDirectory(), UUID.randomUUID().toString()), name);
            try {
                BlobSerializer.of(blob).writeTo(file);
            } catch (IOException e) {
                throw new DataException("Unable to store the BLOB of " + attribute.getNameAndId(), e);
            }
            // The returned BLOB refers to the copy, not the source.
            return new FileBlob(null, file);
        }

        private boolean isStored(File file) {
            File dir = dm.getBlobDirectory().getAbsoluteFile();
            // Compares each ancestor of the absolute path with the absolute BLOB directory.
            for (File f = file.getAbsoluteFile().getParentFile(); f != null; f = f.getParentFile()) {
                if (f.equals(dir)) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Connects and disconnects objects through a role.
     */
    public final class RolePersister {
        private final AssociationRoleModel role;

        RolePersister(AssociationRoleModel role) {
            this.role = role;
        }

        /**
         * Connects objects of the role's source class to objects of its target class.
         * @param source the keys of the source objects
         * @param targets the keys of the target objects
         * @throws DataException if an object is missing or cannot be written
         */
        public void connect(ClassKey source, ClassKey targets) throws DataException {
            // Every source and target must exist, or the call fails.
            for (Object sourceId : source.getValues(source.getKeyAttribute())) {
                Object bean = require(role.getSourceClassModel(), sourceId);
                for (Object targetId : targets.getValues(targets.getKeyAttribute())) {
                    link(bean, role, require(role.getTargetClassModel(), targetId));
                }
            }
            changed = true;
        }

        /**
         * Disconnects objects of the role's source class from objects of its target class.
         * @param source the keys of the source objects
         * @param targets the keys of the target objects
         * @throws DataException if an object cannot be written
         */
        public void disconnect(ClassKey source, ClassKey targets) throws DataException {
            for (Object sourceId : source.getValues(source.getKeyAttribute())) {
                // Unlike connect, missing objects are skipped silently.
                Object bean = load(role.getSourceClassModel(), sourceId);
                for (Object targetId : targets.getValues(targets.getKeyAttribute())) {
                    Object target = load(role.getTargetClassModel(), targetId);
                    if (bean != null && target != null) {
                        unlink(bean, role, target);
                    }
                }
            }
            changed = true;
        }
    }
}
