package com.cyderex.data.model;

import com.cyderex.data.ds.DataSourceSession;
import com.cyderex.data.model.query.CountQuery;
import com.cyderex.data.model.query.QueryBuilder;
import com.cyderex.data.query.DefaultQueryContext;
import com.cyderex.data.query.ResultAdapter;
import com.cyderex.rtx.datasource.DataSourceService;
import com.cyderex.rtx.model.ModelService;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtField;
import javassist.CtNewConstructor;
import javassist.CtNewMethod;
import javassist.LoaderClassPath;
import javassist.Modifier;

import org.dom4j.Element;

/**
 * The domain model of a module, read from the <code>&lt;DomainModel&gt;</code> element of
 * _model.descr: its data sources, classes and relationships.
 * <pre>
 * &lt;DomainModel blobDirectory="dir for BLOB files (default: java.io.tmpdir/cyderex-blobs)"&gt;
 *   &lt;DataSource id="db" type="database" url="jdbc:h2:mem:example;DB_CLOSE_DELAY=-1"
 *       driver="org.h2.Driver" username="sa" password="" dialect="(optional Hibernate dialect)"/&gt;
 *   &lt;Class id="User" name="User (bean class simple name, URL name; default: id)"
 *       table="(default: id)" dataSource="(default: the first data source)"&gt;
 *     &lt;Attribute id="userOID (unique in the model)" name="(default: id)" property="(default: name)"
 *         type="string|text|password|url|email|integer|float|decimal|boolean|date|time|timestamp|blob"
 *         key="true (one per class; an integer key is generated, a string key is a UUID when unset)"
 *         column="(default: id)" crypt="PBKDF2|SHA-256|..." special="createTimestamp|updateTimestamp"
 *         derived="true|complex" formula="(SQL of a derived attribute)" subType="(display format)"
 *         defaultName="(default file name of a blob)"/&gt;
 *   &lt;/Class&gt;
 *   &lt;Relationship id="..." table="(join table of a many-to-many one; default: id)"&gt;
 *     &lt;Role id="User2Role" name="(default: id)" property="(default: name)" from="User" to="Role"
 *         maxCard="1|N" column="(column referring to the 'to' class; default: id)"/&gt;
 *     &lt;Role id="Role2User" from="Role" to="User" maxCard="N" column="..."/&gt;
 *   &lt;/Relationship&gt;
 * &lt;/DomainModel&gt;
 * </pre>
 * A one-to-many relationship is a foreign key (the column of the single-valued role) in the table
 * of the many side; a many-to-many one a join table with the two roles' columns; a one-to-one one
 * a foreign key in the table of the first role's class.
 */
public class DomainModel {

    private static final String BEAN_PACKAGE = "com.cyderex.data.beans.";

    private final List<DataSourceModel> dataSourceModels = new ArrayList<DataSourceModel>();
    private final Map<String, ClassModel> classModels = new LinkedHashMap<String, ClassModel>();
    private final Map<String, AttributeModel> attributeModels = new HashMap<String, AttributeModel>();
    private final Map<String, AssociationRoleModel> roleModels = new LinkedHashMap<String, AssociationRoleModel>();
    private final File blobDirectory;
    private ClassLoader beanClassLoader;

    /**
     * Constructor.
     * @param element the DomainModel element, or null for an empty domain model
     */
    public DomainModel(Element element) {
        // With no element, only the BLOB directory is set and every list and map stays empty. The
        // default directory is cyderex-blobs under java.io.tmpdir.
        String blobDir = element == null ? null : element.attributeValue("blobDirectory");
        blobDirectory = blobDir != null ? new File(blobDir)
                : new File(System.getProperty("java.io.tmpdir"), "cyderex-blobs");
        if (element == null) {
            return;
        }
        // The order matters. Data sources come first so classes can resolve their dataSource
        // attribute. Classes come before relationships so roles can resolve "from" and "to".
        for (Object child : element.elements("DataSource")) {
            Element ds = (Element) child;
            // Only type="database" gives a DatabaseDataSourceModel; any other type is a plain
            // DataSourceModel.
            dataSourceModels.add("database".equals(ds.attributeValue("type"))
                    ? new DatabaseDataSourceModel(ds) : new DataSourceModel(ds));
        }
        for (Object child : element.elements("Class")) {
            ClassModel classModel = new ClassModel(this, (Element) child);
            // The ordered map keeps model order for getClassModels and bean generation. A repeated
            // class id replaces the earlier class in this map.
            classModels.put(classModel.getId(), classModel);
            for (AttributeModel attribute : classModel.getAttributes()) {
                // Attribute ids must be unique across the whole model, not only within a class,
                // because getAttributeModel looks them up by id alone.
                if (attributeModels.put(attribute.getId(), attribute) != null) {
                    throw new IllegalArgumentException("Duplicate attribute id " + attribute.getId());
                }
            }
        }
        for (Object child : element.elements("Relationship")) {
            Element relationship = (Element) child;
            List<?> roles = relationship.elements("Role");
            // Every relationship has exactly two roles. Their element order decides which one is
            // "first".
            if (roles.size() != 2) {
                throw new IllegalArgumentException("Relationship " + relationship.attributeValue("id")
                        + " must have two roles");
            }
            // The join table defaults to the relationship id and is given to both roles.
            String table = relationship.attributeValue("table", relationship.attributeValue("id"));
            AssociationRoleModel first = new AssociationRoleModel((Element) roles.get(0), this, table, true);
            AssociationRoleModel second = new AssociationRoleModel((Element) roles.get(1), this, table, false);
            // Both inverse links are set before anything reads the roles, because isOwner
            // dereferences the inverse.
            first.setInverseRole(second);
            second.setInverseRole(first);
            // Both ends are registered, each as an outgoing role of its own source class.
            for (AssociationRoleModel role : new AssociationRoleModel[] {first, second}) {
                roleModels.put(role.getId(), role);
                role.getSourceClassModel().addOutgoingRole(role);
            }
        }
    }

    /**
     * An explicit property is used as given. Otherwise the name loses every character except ASCII
     * letters, digits, "_" and "$". It gets a "_" prefix when empty or starting with a digit, then
     * its first letter is lowercased. For example, "Email Address" gives "emailAddress" and "2nd"
     * gives "_2nd".
     */
    static String propertyName(String explicit, String name) {
        if (explicit != null) {
            return explicit;
        }
        String cleaned = name.replaceAll("[^\\w$]", "");
        if (cleaned.isEmpty() || !Character.isJavaIdentifierStart(cleaned.charAt(0))) {
            cleaned = "_" + cleaned;
        }
        return Character.toLowerCase(cleaned.charAt(0)) + cleaned.substring(1);
    }

    /**
     * A null id picks the first data source. No data sources, or no match, gives null.
     */
    DataSourceModel findDataSource(String id) {
        for (DataSourceModel model : dataSourceModels) {
            if (id == null || model.getId().equals(id)) {
                return model;
            }
        }
        return null;
    }

    /**
     * A role naming an unknown class fails the load; the role id is only used in the message.
     */
    ClassModel requireClass(String id, String roleId) {
        ClassModel classModel = classModels.get(id);
        if (classModel == null) {
            throw new IllegalArgumentException("Role " + roleId + " refers to an unknown class " + id);
        }
        return classModel;
    }

    /**
     * Returns the data sources.
     * @return the data source models
     */
    public List<DataSourceModel> getDataSourceModels() {
        return Collections.unmodifiableList(dataSourceModels);
    }

    /**
     * Returns the classes.
     * @return the class models, in model order
     */
    public List<ClassModel> getClassModels() {
        // Returns a copy, so changing the list leaves the model untouched.
        return new ArrayList<ClassModel>(classModels.values());
    }

    /**
     * Returns a class.
     * @param id the class id
     * @return the class model, or null
     */
    public ClassModel getClassModel(String id) {
        return classModels.get(id);
    }

    /**
     * Returns an attribute of any class.
     * @param id the attribute id
     * @return the attribute model, or null
     */
    public AttributeModel getAttributeModel(String id) {
        return attributeModels.get(id);
    }

    /**
     * Returns an association role.
     * @param id the role id
     * @return the role model, or null
     */
    public AssociationRoleModel getAssociationRoleModel(String id) {
        return roleModels.get(id);
    }

    /**
     * Returns the directory of the BLOB files.
     * @return the directory
     */
    public File getBlobDirectory() {
        return blobDirectory;
    }

    /**
     * Returns the class loader of the bean classes, generating them on first call.
     * @return the class loader
     */
    public synchronized ClassLoader getBeanClassLoader() {
        // Synchronized so the bean classes are generated once and every caller shares one loader.
        if (beanClassLoader == null) {
            beanClassLoader = generateBeanClasses();
        }
        return beanClassLoader;
    }

    Class<?> getBeanClass(ClassModel classModel) {
        try {
            // The class is looked up and initialized through the shared bean loader.
            // ClassNotFoundException means the name is not among the generated classes.
            return Class.forName(BEAN_PACKAGE + classModel.getName(), true, getBeanClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private ClassLoader generateBeanClasses() {
        try {
            // The pool sees the system class path and this class's loader, so Blob and the other
            // value classes resolve.
            ClassPool pool = new ClassPool(true);
            pool.appendClassPath(new LoaderClassPath(DomainModel.class.getClassLoader()));
            Map<ClassModel, CtClass> classes = new LinkedHashMap<ClassModel, CtClass>();
            // All classes are created before any field is added. That lets a single-valued role
            // use any class's bean type, including a later class or its own.
            for (ClassModel classModel : classModels.values()) {
                classes.put(classModel, pool.makeClass(BEAN_PACKAGE + classModel.getName()));
            }
            final Map<String, byte[]> bytecodes = new HashMap<String, byte[]>();
            for (Map.Entry<ClassModel, CtClass> entry : classes.entrySet()) {
                CtClass bean = entry.getValue();
                bean.addInterface(pool.get("java.io.Serializable"));
                for (AttributeModel attribute : entry.getKey().getAttributes()) {
                    addProperty(bean, attribute.getPropertyName(), pool.get(attribute.getType().getJavaClass().getName()), null);
                }
                for (AssociationRoleModel role : entry.getKey().getOutgoingRoles()) {
                    if (role.getMaxCard() == Cardinality.SINGLE) {
                        addProperty(bean, role.getPropertyName(), classes.get(role.getTargetClassModel()), null);
                    } else {
                        // Multi-valued roles are plain Sets, initialised to an empty HashSet so a
                        // new bean starts with an empty set rather than null.
                        addProperty(bean, role.getPropertyName(), pool.get("java.util.Set"), "new java.util.HashSet()");
                    }
                }
                bean.addConstructor(CtNewConstructor.defaultConstructor(bean));
            }
            // Bytecode is taken only after every class is complete, since toBytecode freezes each
            // class.
            for (CtClass bean : classes.values()) {
                bytecodes.put(bean.getName(), bean.toBytecode());
            }
            // Parent-first delegation: a generated class is defined only when requested by name,
            // and any other name fails with ClassNotFoundException.
            return new ClassLoader(DomainModel.class.getClassLoader()) {
                @Override
                protected Class<?> findClass(String name) throws ClassNotFoundException {
                    byte[] bytecode = bytecodes.get(name);
                    if (bytecode == null) {
                        throw new ClassNotFoundException(name);
                    }
                    return defineClass(name, bytecode, 0, bytecode.length);
                }
            };
        } catch (Exception e) {
            throw new IllegalStateException("Unable to generate the bean classes of the domain model", e);
        }
    }

    private static void addProperty(CtClass bean, String name, CtClass type, String initializer) throws Exception {
        CtField field = new CtField(type, name, bean);
        field.setModifiers(Modifier.PRIVATE);
        if (initializer != null) {
            bean.addField(field, CtField.Initializer.byExpr(initializer));
        } else {
            bean.addField(field);
        }
        // Accessor names uppercase the first letter, so emailAddress gets getEmailAddress and
        // setEmailAddress.
        String suffix = Character.toUpperCase(name.charAt(0)) + name.substring(1);
        bean.addMethod(CtNewMethod.getter("get" + suffix, field));
        bean.addMethod(CtNewMethod.setter("set" + suffix, field));
    }

    /**
     * Counts the users of the application: the objects of the class User.
     * @param ms the model service
     * @return the number of users, 0 without a user class or when the count fails
     */
    public int getUserCount(ModelService ms) {
        // The lookup is by class id "User", not by class name.
        ClassModel userClass = getClassModel("User");
        if (userClass == null || userClass.getDataSourceModel() == null) {
            return 0;
        }
        try {
            DataSourceSession session = DataSourceService.get(userClass.getDataSourceModel().getId(), ms)
                    .getDataSource().openSession();
            try {
                // Counts every User object, with no condition. The long result is narrowed to int,
                // with 0L as the fallback.
                return (int) ResultAdapter.toLong(session.list(CountQuery.of(QueryBuilder.from("User").build(), this),
                        DefaultQueryContext.createNew()), 0L);
            } finally {
                session.close();
            }
        } catch (Exception e) {
            return 0;
        }
    }
}
