/*
 * Serves one database data source of a module's domain model through Hibernate. getDataSource
 * wraps a session factory that getSessionFactory builds on first use. That factory takes its
 * connection settings from the data source model, updates the schema and quotes identifiers. Its
 * hbm XML mapping is generated by createMapping from the domain classes stored in this data
 * source, plus the delete history. All three methods that touch the two lazily built fields hold
 * the instance lock, and close clears both so the next call rebuilds them. BlobType stores BLOB
 * attributes as file paths relative to the model's BLOB directory.
 */
package com.cyderex.rtx.datasource;

import com.cyderex.data.DataException;
import com.cyderex.data.blob.Blob;
import com.cyderex.data.blob.BlobFactory;
import com.cyderex.data.blob.BlobSerializer;
import com.cyderex.data.blob.FileBlob;
import com.cyderex.data.ds.DataSource;
import com.cyderex.data.ds.persisters.DeleteHistory;
import com.cyderex.data.model.AssociationRoleModel;
import com.cyderex.data.model.AttributeModel;
import com.cyderex.data.model.BlobAttributeModel;
import com.cyderex.data.model.Cardinality;
import com.cyderex.data.model.ClassModel;
import com.cyderex.data.model.DatabaseDataSourceModel;
import com.cyderex.data.model.DomainModel;
import com.cyderex.rtx.cache.CacheService;
import com.cyderex.rtx.model.ModelService;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.hibernate.SessionFactory;
import org.hibernate.boot.registry.BootstrapServiceRegistryBuilder;
import org.hibernate.cfg.Configuration;
import org.hibernate.engine.spi.SharedSessionContractImplementor;
import org.hibernate.usertype.ParameterizedType;
import org.hibernate.usertype.UserType;

/**
 * A database data source served through Hibernate: its entities are the model's bean classes of
 * the domain classes stored in it, mapped by hbm XML generated from the model (plus the delete
 * history), and its tables are created or updated on start.
 */
public class HibernateService extends DataSourceService {

    /**
     * Maps model type names to Hibernate basic type names; string, password, url, email and text
     * all become string, and addClass tells text apart only by the column length it sets.
     */
    private static final Map<String, String> HIBERNATE_TYPES = new HashMap<String, String>();

    static {
        for (String type : new String[] {"string", "password", "url", "email"}) {
            HIBERNATE_TYPES.put(type, "string");
        }
        HIBERNATE_TYPES.put("text", "string");
        HIBERNATE_TYPES.put("integer", "integer");
        HIBERNATE_TYPES.put("float", "double");
        HIBERNATE_TYPES.put("decimal", "big_decimal");
        HIBERNATE_TYPES.put("boolean", "boolean");
        HIBERNATE_TYPES.put("date", "date");
        HIBERNATE_TYPES.put("time", "time");
        HIBERNATE_TYPES.put("timestamp", "timestamp");
    }

    private final ModelService ms;
    /**
     * Built lazily by getSessionFactory and reset to null by close.
     */
    private SessionFactory sessionFactory;
    private DataSource dataSource;

    /**
     * Constructor.
     * @param model the database data source model
     * @param ms the model service of the module
     */
    public HibernateService(DatabaseDataSourceModel model, ModelService ms) {
        super(model);
        this.ms = ms;
    }

    @Override
    protected synchronized void close() {
        // The factory is closed before the references are dropped, so a later getDataSource builds
        // a fresh factory and data source.
        if (sessionFactory != null) {
            sessionFactory.close();
            sessionFactory = null;
        }
        dataSource = null;
    }

    /**
     * Returns the Hibernate session factory of the data source, building it on first call.
     * @return the session factory
     */
    public synchronized SessionFactory getSessionFactory() {
        if (sessionFactory == null) {
            DatabaseDataSourceModel model = (DatabaseDataSourceModel) getDataSourceModel();
            DomainModel dm = ms.getDomainModel();
            // The bootstrap registry uses the domain model's bean class loader so Hibernate can
            // load the bean classes named in the generated mapping.
            Configuration cfg = new Configuration(new BootstrapServiceRegistryBuilder()
                    .applyClassLoader(dm.getBeanClassLoader()).build());
            cfg.setProperty("hibernate.connection.url", model.getConnectionUrl());
            cfg.setProperty("hibernate.connection.driver_class", StringUtils.defaultString(model.getDriver()));
            cfg.setProperty("hibernate.connection.username", StringUtils.defaultString(model.getUsername()));
            cfg.setProperty("hibernate.connection.password", StringUtils.defaultString(model.getPassword()));
            // A blank dialect is not set at all, leaving its choice to Hibernate.
            if (!StringUtils.isBlank(model.getDialect())) {
                cfg.setProperty("hibernate.dialect", model.getDialect());
            }
            // With update, building the factory creates missing tables and columns from the
            // mapping without dropping existing ones.
            cfg.setProperty("hibernate.hbm2ddl.auto", "update");
            // Every table and column name taken from the model is quoted in the generated SQL.
            cfg.setProperty("hibernate.globally_quoted_identifiers", "true");
            // The mapping document is serialized to UTF-8 bytes and must be added before
            // buildSessionFactory, which reads it.
            cfg.addInputStream(new ByteArrayInputStream(createMapping(dm).asXML().getBytes(StandardCharsets.UTF_8)));
            sessionFactory = cfg.buildSessionFactory();
        }
        return sessionFactory;
    }

    /**
     * Returns the data source, building the session factory on first call.
     * @return the data source
     * @throws DataException if the session factory cannot be built
     */
    @Override
    public synchronized DataSource getDataSource() throws DataException {
        if (dataSource == null) {
            try {
                // The cache provider is passed only when the model service has a manager,
                // otherwise null. Any exception, including one from building the factory, is
                // wrapped, and dataSource stays null so the next call tries again.
                dataSource = new DataSource(getDataSourceModel(), ms.getDomainModel(), getSessionFactory(),
                        ms.getManager() == null ? null : CacheService.get(ms.getManager()).getCacheProvider());
            } catch (Exception e) {
                throw new DataException("Unable to open the data source " + getDataSourceModel().getId(), e);
            }
        }
        return dataSource;
    }

    private Document createMapping(DomainModel dm) {
        Document document = DocumentHelper.createDocument();
        document.addDocType("hibernate-mapping", "-//Hibernate/Hibernate Mapping DTD 3.0//EN",
                "http://www.hibernate.org/dtd/hibernate-mapping-3.0.dtd");
        Element mapping = document.addElement("hibernate-mapping").addAttribute("default-access", "field");
        for (ClassModel classModel : dm.getClassModels()) {
            // Uses identity comparison: only classes whose data source model is this same instance
            // are mapped here.
            if (classModel.getDataSourceModel() == getDataSourceModel()) {
                addClass(mapping, classModel, dm);
            }
        }
        // The delete history mapping is appended to the mapping of every data source built by this
        // class.
        DeleteHistory.addMapping(mapping);
        return document;
    }

    private static void addClass(Element mapping, ClassModel classModel, DomainModel dm) {
        Element entity = mapping.addElement("class").addAttribute("name", classModel.getBeanClass().getName())
                .addAttribute("table", classModel.getTable()).addAttribute("lazy", "false");
        // Only the first key attribute becomes the id; the loop below skips every key attribute,
        // so any further key attribute is mapped neither as id nor as property.
        AttributeModel key = classModel.getKeyAttributes().get(0);
        // An integer key gets a native database generator; keys of any other type use assigned, so
        // the application must set them before saving.
        boolean generated = "integer".equals(key.getType().typeName);
        entity.addElement("id").addAttribute("name", key.getPropertyName()).addAttribute("column", key.getColumn())
                .addAttribute("type", HIBERNATE_TYPES.get(key.getType().typeName))
                .addElement("generator").addAttribute("class", generated ? "native" : "assigned");
        for (AttributeModel attribute : classModel.getAttributes()) {
            if (attribute.isKey()) {
                continue;
            }
            Element property = entity.addElement("property").addAttribute("name", attribute.getPropertyName());
            // An attribute with a formula is computed by SQL when read and gets no column.
            if (attribute.getFormula() != null) {
                property.addAttribute("formula", attribute.getFormula());
            } else {
                property.addAttribute("column", attribute.getColumn());
            }
            // A BLOB column holds only a relative path, hence the length of 1024; the directory
            // parameter reaches BlobType through setParameterValues.
            if (attribute instanceof BlobAttributeModel) {
                property.addAttribute("length", "1024");
                Element type = property.addElement("type").addAttribute("name", BlobType.class.getName());
                type.addElement("param").addAttribute("name", "directory").setText(dm.getBlobDirectory().getAbsolutePath());
            } else {
                property.addAttribute("type", HIBERNATE_TYPES.get(attribute.getType().typeName));
                // The large length makes Hibernate choose a column type able to hold long text.
                if ("text".equals(attribute.getType().typeName)) {
                    property.addAttribute("length", "1000000");
                }
            }
            // Derived attributes are read from the database but never written on insert or update.
            if (attribute.isDerived() || attribute.isComplexDerived()) {
                property.addAttribute("insert", "false").addAttribute("update", "false");
            }
        }
        for (AssociationRoleModel role : classModel.getOutgoingRoles()) {
            addRole(entity, role);
        }
    }

    private static void addRole(Element entity, AssociationRoleModel role) {
        AssociationRoleModel inverse = role.getInverseRole();
        String target = role.getTargetClassModel().getBeanClass().getName();
        // Four cases, where a multiple role is a set. When both sides are multiple, the join table
        // role.getTable links the inverse's column to this role's column. A multiple role with a
        // single inverse is one-to-many, keyed by the inverse's column in the target table. An
        // owning single role is a foreign key column, unique when the inverse is single. A
        // non-owning single role is one-to-one, matched through the inverse's property.
        if (role.getMaxCard() == Cardinality.MULTIPLE) {
            Element set = entity.addElement("set").addAttribute("name", role.getPropertyName())
                    .addAttribute("inverse", String.valueOf(!role.isOwner()));
            if (inverse.getMaxCard() == Cardinality.MULTIPLE) {
                set.addAttribute("table", role.getTable());
                set.addElement("key").addAttribute("column", inverse.getColumn());
                set.addElement("many-to-many").addAttribute("class", target).addAttribute("column", role.getColumn());
            } else {
                set.addElement("key").addAttribute("column", inverse.getColumn());
                set.addElement("one-to-many").addAttribute("class", target);
            }
        } else if (role.isOwner()) {
            entity.addElement("many-to-one").addAttribute("name", role.getPropertyName()).addAttribute("class", target)
                    .addAttribute("column", role.getColumn()).addAttribute("lazy", "false")
                    .addAttribute("unique", String.valueOf(inverse.getMaxCard() == Cardinality.SINGLE));
        } else {
            entity.addElement("one-to-one").addAttribute("name", role.getPropertyName()).addAttribute("class", target)
                    .addAttribute("property-ref", inverse.getPropertyName()).addAttribute("lazy", "false");
        }
    }

    /**
     * The Hibernate type of BLOB attributes: a BLOB is stored as the path of its file relative to
     * the BLOB directory (a BLOB outside it is copied into it first).
     */
    public static class BlobType implements UserType, ParameterizedType {
        /**
         * Set from the directory parameter by setParameterValues, which must run before any other
         * method is used.
         */
        private File directory;

        public void setParameterValues(Properties parameters) {
            directory = new File(parameters.getProperty("directory"));
        }

        public int[] sqlTypes() {
            return new int[] {Types.VARCHAR};
        }

        public Class<?> returnedClass() {
            return Blob.class;
        }

        public boolean equals(Object x, Object y) {
            // Two values are equal when they are the same object or resolve to the same relative
            // path; a value that does not resolve to a path equals only itself.
            return x == y || reference(x) != null && reference(x).equals(reference(y));
        }

        public int hashCode(Object x) {
            return ObjectUtils.hashCode(reference(x));
        }

        public Object nullSafeGet(ResultSet rs, String[] names, SharedSessionContractImplementor session, Object owner)
                throws SQLException {
            String value = rs.getString(names[0]);
            // The stored path is relative, so it is resolved against the BLOB directory; a NULL
            // column gives a null value.
            return value == null ? null : new FileBlob(null, new File(directory, value));
        }

        public void nullSafeSet(PreparedStatement st, Object value, int index, SharedSessionContractImplementor session)
                throws SQLException {
            String reference = reference(value);
            // A Blob with content that has no path under the directory is first written to
            // directory/<random UUID>/<last segment of its name, or "blob" when the name is
            // empty>. For example, the name docs/a.pdf gives directory/<uuid>/a.pdf, and that
            // file's relative path is stored. Empty BLOBs and values that are not Blobs are stored
            // as NULL.
            if (value instanceof Blob && reference == null && ((Blob) value).getLength() != 0) {
                try {
                    File file = new File(new File(directory, UUID.randomUUID().toString()),
                            new File(StringUtils.defaultIfEmpty(((Blob) value).getName(), "blob")).getName());
                    BlobSerializer.of((Blob) value).writeTo(file);
                    reference = reference(new FileBlob(null, file));
                } catch (IOException e) {
                    throw new SQLException("Unable to store a BLOB", e);
                }
            }
            if (reference == null) {
                st.setNull(index, Types.VARCHAR);
            } else {
                st.setString(index, reference);
            }
        }

        /**
         * Returns null for anything that is not a FileBlob or whose file lies outside the
         * directory.
         */
        private String reference(Object value) {
            if (!(value instanceof FileBlob)) {
                return null;
            }
            // The trailing separator keeps a sibling such as /data/blobs2 from matching
            // /data/blobs. For example, /data/blobs/x/y.pdf yields "x/y.pdf", with separators
            // turned into '/'.
            String base = directory.getAbsolutePath() + File.separator;
            String path = ((FileBlob) value).getFile().getAbsolutePath();
            return path.startsWith(base) ? path.substring(base.length()).replace(File.separatorChar, '/') : null;
        }

        /**
         * Values are declared immutable, so copying returns the same instance and replace keeps
         * the original.
         */
        public Object deepCopy(Object value) {
            return value;
        }

        public boolean isMutable() {
            return false;
        }

        /**
         * The second-level cache holds only the relative path string, and assemble rebuilds a blob
         * from it through BlobFactory using the absolute path.
         */
        public Serializable disassemble(Object value) {
            return reference(value);
        }

        public Object assemble(Serializable cached, Object owner) {
            return cached == null ? null : BlobFactory.newBlob(new File(directory, (String) cached).getAbsolutePath(), null);
        }

        public Object replace(Object original, Object target, Object owner) {
            return original;
        }
    }
}
