package com.cyderex.data.ds.persisters;

import com.cyderex.data.DataException;
import com.cyderex.data.ds.DataSource;
import com.cyderex.data.ds.DataSourceSession;
import com.cyderex.data.model.ClassModel;
import com.cyderex.data.model.DomainModel;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Element;
import org.hibernate.Session;

/**
 * The keys of deleted objects, kept with their deletion time in the table CYD_DELETE_HISTORY of
 * each data source, so that clients asking for changes since a time learn of deletions.
 */
public class DeleteHistory {

    /** The entity name of the history rows. */
    public static final String ENTITY_NAME = "CydDeleteHistory";

    private final DomainModel domainModel;

    /**
     * Constructor.
     * @param domainModel the domain model
     */
    public DeleteHistory(DomainModel domainModel) {
        this.domainModel = domainModel;
    }

    /**
     * Returns the keys of the objects of a class deleted since a time.
     * @param classModel the class
     * @param delta the time, or null
     * @param handler the unit of work whose session of the class's data source reads the history
     * @return the keys, in their string form; empty when the time or the session is missing
     * @throws DataException if the history cannot be read
     */
    public List<String> getKeys(ClassModel classModel, Timestamp delta, DataSource.TransactionHandler handler)
            throws DataException {
        List<String> keys = new ArrayList<String>();
        DataSourceSession session = handler == null ? null : handler.getSession(classModel.getDataSourceModel());
        // Also empty when the class is not in this domain model.
        if (delta == null || session == null || domainModel.getClassModel(classModel.getId()) == null) {
            return keys;
        }
        try {
            // The comparison is inclusive, so a deletion at exactly the given time is reported.
            // The keys come in order of deletion.
            for (Object key : session.getHibernateSession()
                    .createQuery("select h.objectKey from " + ENTITY_NAME + " h where h.classId = :c and h.deletedAt >= :d"
                            + " order by h.deletedAt")
                    .setParameter("c", classModel.getId()).setParameter("d", delta).list()) {
                // A key deleted more than once is returned once, at the place of its first
                // deletion.
                if (!keys.contains(key)) {
                    keys.add((String) key);
                }
            }
            return keys;
        } catch (RuntimeException e) {
            throw new DataException("Unable to read the deletions of " + classModel.getNameAndId(), e);
        }
    }

    /**
     * Records the deletion of an object.
     * @param session the session of the class's data source
     * @param classModel the class
     * @param key the string form of the key
     */
    public static void record(Session session, ClassModel classModel, String key) {
        Map<String, Object> row = new HashMap<String, Object>();
        row.put("classId", classModel.getId());
        row.put("objectKey", key);
        // The time is taken when the row is saved, not when the transaction commits.
        row.put("deletedAt", new Timestamp(System.currentTimeMillis()));
        // The rows have no Java class; they are saved as maps under the entity name.
        session.save(ENTITY_NAME, row);
    }

    /**
     * Adds the Hibernate mapping of the history rows to a hibernate-mapping element.
     * @param mapping the hibernate-mapping element
     */
    public static void addMapping(Element mapping) {
        // Every data source that records or reads deletions needs this mapping.
        Element entity = mapping.addElement("class").addAttribute("entity-name", ENTITY_NAME)
                .addAttribute("table", "CYD_DELETE_HISTORY");
        // The database's native identity or sequence generates the id.
        entity.addElement("id").addAttribute("name", "id").addAttribute("column", "ID").addAttribute("type", "long")
                .addElement("generator").addAttribute("class", "native");
        // Indexed because every read filters by class.
        entity.addElement("property").addAttribute("name", "classId").addAttribute("column", "CLASS_ID")
                .addAttribute("type", "string").addAttribute("index", "CYD_DELETE_HISTORY_IDX");
        entity.addElement("property").addAttribute("name", "objectKey").addAttribute("column", "OBJECT_KEY")
                .addAttribute("type", "string");
        entity.addElement("property").addAttribute("name", "deletedAt").addAttribute("column", "DELETED_AT")
                .addAttribute("type", "timestamp");
    }
}
