/*
 * Turns a query on a domain class into HQL text, named parameters, result headers and a row limit.
 * toHql makes a fresh Translator on each call. translate resolves the selected paths, builds the
 * where clause from the selector tree and the sort clause, and only then the select clause,
 * because joins added by conditions decide whether beans are selected distinct. Paths walk roles
 * through left joins whose aliases are shared per path prefix, role conditions become key
 * subqueries, and every value is converted and bound as a parameter. Conditions whose values are
 * missing from the query context drop out.
 */
package com.cyderex.data.model.query;

import com.cyderex.data.DataException;
import com.cyderex.data.converters.ValueConverter;
import com.cyderex.data.crypto.CryptAlgorithm2;
import com.cyderex.data.model.AssociationRoleModel;
import com.cyderex.data.model.AttributeModel;
import com.cyderex.data.model.ClassModel;
import com.cyderex.data.model.DomainModel;
import com.cyderex.data.query.QueryContext;
import com.cyderex.data.query.ResultHeader;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A query on a domain class (built with {@link QueryBuilder}), run by a data source session
 * through its HQL form.
 */
public class Query {

    /**
     * Id of the queried class; the Translator looks it up in the domain model.
     */
    final String classId;
    /**
     * Dotted attribute paths to select, such as "roleId.attributeId"; empty to select whole beans.
     */
    final List<String> selections;
    /**
     * When set, and the query is not distinct, the key attribute is selected first unless it is
     * already in the selections.
     */
    final boolean selectKey;
    final boolean distinct;
    /**
     * Row limit passed unchanged into Hql; CountQuery passes -1.
     */
    final int maxResults;
    /**
     * Root of the condition tree; null means no where clause.
     */
    final SelectorBuilder selector;
    /**
     * Each entry is a pair: an attribute path, then the sort direction written after it.
     */
    final List<String[]> orders;
    /**
     * When set, the HQL counts distinct keys and ignores selections and sorts.
     */
    final boolean count;

    Query(String classId, List<String> selections, boolean selectKey, boolean distinct, int maxResults,
            SelectorBuilder selector, List<String[]> orders, boolean count) {
        this.classId = classId;
        this.selections = selections;
        this.selectKey = selectKey;
        this.distinct = distinct;
        this.maxResults = maxResults;
        this.selector = selector;
        this.orders = orders;
        this.count = count;
    }

    /**
     * Copies a query.
     * @param query the query
     */
    protected Query(Query query) {
        // The copy shares the same list and selector objects as the given query.
        this(query.classId, query.selections, query.selectKey, query.distinct, query.maxResults, query.selector,
                query.orders, query.count);
    }

    /**
     * Returns the HQL form of the query.
     * @param dm the domain model
     * @param context the parameter values
     * @return the HQL form
     * @throws DataException if the query refers to unknown classes, attributes or roles, or a
     *         parameter value has a wrong type
     */
    public Hql toHql(DomainModel dm, QueryContext context) throws DataException {
        // A new Translator per call, so parameter names, join aliases and subquery numbers start
        // again for each translation.
        try {
            return new Translator(dm, context).translate();
        } catch (DataException e) {
            throw e;
        } catch (RuntimeException e) {
            // Runtime failures, such as a class with no key attribute, become DataExceptions
            // naming the queried class.
            throw new DataException("Invalid query on " + classId + ": " + e.getMessage(), e);
        }
    }

    /**
     * The HQL form of a query: the text (the queried class has the alias o), the named parameters
     * (collections go to "in" lists), the headers of the selected columns (none when beans are
     * selected) and the window of rows.
     */
    public static final class Hql {
        /** The HQL text. */
        public final String text;
        /** The parameters by name. */
        public final Map<String, Object> parameters;
        /** The headers, empty when beans are selected. */
        public final List<ResultHeader> headers;
        /** The index of the first row. */
        public int firstResult;
        /** The maximum number of rows, -1 for all. */
        public int maxResults;

        /**
         * firstResult stays 0 until a caller sets it.
         */
        Hql(String text, Map<String, Object> parameters, List<ResultHeader> headers, int maxResults) {
            this.text = text;
            this.parameters = parameters;
            this.headers = headers;
            this.maxResults = maxResults;
        }

        @Override
        public String toString() {
            return text + " " + parameters;
        }
    }

    /**
     * Holds the state of one translation. resolve, compare and roleCondition add to the shared
     * parameters, joins and subquery counter, and the join clause is only read once translate has
     * finished resolving.
     */
    private final class Translator {
        private final DomainModel dm;
        private final QueryContext context;
        private final ClassModel classModel;
        private final AttributeModel key;
        private final Map<String, Object> parameters = new LinkedHashMap<String, Object>();
        /**
         * Maps a role-path prefix such as "A.B." to its join alias, so each prefix is joined once.
         */
        private final Map<String, String> joins = new LinkedHashMap<String, String>();
        private final StringBuilder joinClause = new StringBuilder();
        private int subqueries;

        Translator(DomainModel dm, QueryContext context) throws DataException {
            this.dm = dm;
            this.context = context;
            this.classModel = dm.getClassModel(classId);
            if (classModel == null) {
                throw new DataException("Unknown class " + classId);
            }
            // The first key attribute is used for key conditions, default sorting, counting and
            // subqueries; without one, get(0) throws and toHql wraps the error.
            this.key = classModel.getKeyAttributes().get(0);
        }

        Hql translate() throws DataException {
            List<ResultHeader> headers = new ArrayList<ResultHeader>();
            List<String> items = new ArrayList<String>();
            if (!count && !selections.isEmpty()) {
                List<String> paths = new ArrayList<String>();
                // The key is not added to a distinct selection, where an extra key column would
                // stop duplicate rows from collapsing.
                if (selectKey && !distinct && !selections.contains(key.getId())) {
                    paths.add(key.getId());
                }
                paths.addAll(selections);
                for (String path : paths) {
                    Object[] resolved = resolve(path);
                    items.add((String) resolved[0]);
                    headers.add(new ResultHeader(path, (AttributeModel) resolved[1]));
                }
            }
            // The selector is translated before the select clause is built, so joins it adds are
            // counted below.
            String where = selector == null ? null : selector(selector);
            StringBuilder order = new StringBuilder();
            if (!count) {
                for (String[] sort : orders) {
                    order.append(order.length() == 0 ? " order by " : ", ").append(resolve(sort[0])[0]).append(' ')
                            .append(sort[1]);
                }
                String keyPath = "o." + key.getPropertyName();
                // Adds the key as the last sort so the row order is stable, when beans are
                // selected or the key is among the items and no sort already uses it. Example:
                // sort ["name","desc"] with key property id gives " order by o.name desc, o.id
                // asc".
                if ((items.isEmpty() || items.contains(keyPath)) && order.indexOf(keyPath + " ") < 0) {
                    order.append(order.length() == 0 ? " order by " : ", ").append(keyPath).append(" asc");
                }
            }
            String select;
            if (count) {
                select = "select count(distinct o." + key.getPropertyName() + ")";
            } else if (items.isEmpty()) {
                // Selecting beans through a left join over a multi-valued role can repeat a bean,
                // so any join forces distinct.
                select = "select " + (distinct || joins.size() > 0 ? "distinct " : "") + "o";
            } else {
                select = "select " + (distinct ? "distinct " : "") + join(items, ", ");
            }
            // Example: "select distinct o from com.cyderex.data.beans.User o left join o.roles j1
            // where (j1.name = :p0) order by o.id asc".
            String text = select + " from " + entity(classModel) + " o" + joinClause
                    + (where == null ? "" : " where " + where) + order;
            return new Hql(text, parameters, headers, maxResults);
        }

        private String entity(ClassModel model) {
            return model.getBeanClass().getName();
        }

        /**
         * Walks all segments but the last as role ids, each starting from the class reached so
         * far, and the last as an attribute of the final class. Returns the HQL expression and the
         * attribute model. Example: "User2Role.name" from User adds " left join o.<role property>
         * j1" and yields "j1.name".
         */
        private Object[] resolve(String path) throws DataException {
            String[] segments = path.split("\\.");
            ClassModel current = classModel;
            String alias = "o";
            StringBuilder prefix = new StringBuilder();
            for (int i = 0; i < segments.length - 1; i++) {
                AssociationRoleModel role = role(segments[i], current);
                prefix.append(segments[i]).append('.');
                String joinAlias = joins.get(prefix.toString());
                if (joinAlias == null) {
                    // Aliases are numbered by join count, j1, j2 and so on, so they stay unique
                    // within one translation.
                    joinAlias = "j" + (joins.size() + 1);
                    joinClause.append(" left join ").append(alias).append('.').append(role.getPropertyName()).append(' ')
                            .append(joinAlias);
                    joins.put(prefix.toString(), joinAlias);
                }
                alias = joinAlias;
                current = role.getTargetClassModel();
            }
            AttributeModel attribute = attribute(current, segments[segments.length - 1]);
            return new Object[] {alias + "." + attribute.getPropertyName(), attribute};
        }

        private AssociationRoleModel role(String roleId, ClassModel source) throws DataException {
            AssociationRoleModel role = dm.getAssociationRoleModel(roleId);
            // A null source skips the check that the role leaves that class; roleCondition uses
            // that.
            if (role == null || source != null && role.getSourceClassModel() != source) {
                throw new DataException("Unknown role " + roleId + (source == null ? "" : " of " + source.getId()));
            }
            return role;
        }

        private AttributeModel attribute(ClassModel model, String id) throws DataException {
            AttributeModel attribute = model.getAttributeModel(id);
            // Falls back to the first attribute whose property name or name equals the id, so
            // paths may use any of the three.
            for (int i = 0; attribute == null && i < model.getAttributes().size(); i++) {
                AttributeModel candidate = model.getAttributes().get(i);
                if (candidate.getPropertyName().equals(id) || candidate.getName().equals(id)) {
                    attribute = candidate;
                }
            }
            if (attribute == null) {
                throw new DataException("Unknown attribute " + id + " of " + model.getId());
            }
            return attribute;
        }

        /**
         * Joins the parts of a node with its operator and drops conditions that yield null. An AND
         * of a present and an absent condition becomes "(o.x = :p0)".
         */
        private String selector(SelectorBuilder node) throws DataException {
            List<String> parts = new ArrayList<String>();
            for (Object item : node.items) {
                String part = item instanceof SelectorBuilder ? selector((SelectorBuilder) item)
                        : condition((SelectorBuilder.ConditionBuilder) item);
                if (part != null) {
                    parts.add(part);
                }
            }
            if (parts.isEmpty()) {
                // An empty node adds no restriction, while an empty negated node matches no row.
                return node.negated ? "1=0" : null;
            }
            String joined = "(" + join(parts, node.operator == BooleanOperator.OR ? " or " : " and ") + ")";
            return node.negated ? "not " + joined : joined;
        }

        private String condition(SelectorBuilder.ConditionBuilder condition) throws DataException {
            switch (condition.kind) {
                case SelectorBuilder.ConditionBuilder.ATTRIBUTE:
                    // The condition only applies when the context holds a value under its id.
                    if (!context.containsKey(condition.id)) {
                        return null;
                    }
                    List<String> parts = new ArrayList<String>();
                    for (String path : condition.attributes) {
                        Object[] resolved = resolve(path);
                        parts.add(compare((String) resolved[0], (AttributeModel) resolved[1], condition.predicate,
                                context.get(condition.id)));
                    }
                    // The same value is compared against each listed attribute, and any match is
                    // enough.
                    return parts.isEmpty() ? null : "(" + join(parts, " or ") + ")";
                case SelectorBuilder.ConditionBuilder.KEY:
                    // A value under "conditionId.keyId" wins over one under the plain condition
                    // id.
                    String name = condition.id + "." + key.getId();
                    if (!context.containsKey(name) && !context.containsKey(condition.id)) {
                        return null;
                    }
                    return compare("o." + key.getPropertyName(), key, condition.predicate,
                            context.containsKey(name) ? context.get(name) : context.get(condition.id));
                default:
                    return roleCondition(condition);
            }
        }

        /**
         * Reaches the queried class through a chain of roles and restricts its key to those linked
         * to one object of the class at the other end, whose key value comes from
         * "conditionId.otherKeyId".
         */
        private String roleCondition(SelectorBuilder.ConditionBuilder condition) throws DataException {
            List<AssociationRoleModel> roles = new ArrayList<AssociationRoleModel>();
            for (String roleId : condition.roles) {
                roles.add(role(roleId, null));
            }
            if (roles.isEmpty()) {
                throw new DataException("The role condition " + condition.id + " has no roles");
            }
            List<AssociationRoleModel> path = new ArrayList<AssociationRoleModel>();
            ClassModel other;
            // If the chain ends at the queried class, it is walked backwards through the inverse
            // roles; this case is checked before a chain that starts there.
            if (roles.get(roles.size() - 1).getTargetClassModel() == classModel) {
                for (int i = roles.size() - 1; i >= 0; i--) {
                    path.add(roles.get(i).getInverseRole());
                }
                other = roles.get(0).getSourceClassModel();
            } else if (roles.get(0).getSourceClassModel() == classModel) {
                path.addAll(roles);
                other = roles.get(roles.size() - 1).getTargetClassModel();
            } else {
                throw new DataException("The roles of condition " + condition.id + " do not reach " + classId);
            }
            AttributeModel otherKey = other.getKeyAttributes().get(0);
            String name = condition.id + "." + otherKey.getId();
            if (!context.containsKey(name)) {
                return null;
            }
            // Numbers the subquery so its aliases x1, y1_0 and so on never clash with those of
            // another role condition.
            int n = ++subqueries;
            StringBuilder sub = new StringBuilder("select x").append(n).append('.').append(key.getPropertyName())
                    .append(" from ").append(entity(classModel)).append(" x").append(n);
            String alias = "x" + n;
            for (int i = 0; i < path.size(); i++) {
                String next = "y" + n + "_" + i;
                sub.append(" join ").append(alias).append('.').append(path.get(i).getPropertyName()).append(' ').append(next);
                alias = next;
            }
            sub.append(" where ").append(compare(alias + "." + otherKey.getPropertyName(), otherKey, Predicate.EQUAL,
                    context.get(name)));
            // Example: "o.id in (select x1.id from ...User x1 join x1.roles y1_0 where y1_0.id =
            // :p0)".
            return "o." + key.getPropertyName() + " in (" + sub + ")";
        }

        /**
         * A null value means is null or is not null. An Iterable or array becomes an in-list, and
         * any other value is one parameter.
         */
        private String compare(String expression, AttributeModel attribute, Predicate predicate, Object value)
                throws DataException {
            boolean many = value instanceof Iterable || value != null && value.getClass().isArray();
            if (!many) {
                Object single = prepare(value, attribute);
                if (single == null) {
                    // With null, EQUAL and NOT_EQUAL test for null and the ordering predicates
                    // match no row.
                    return predicate == Predicate.EQUAL ? expression + " is null"
                            : predicate == Predicate.NOT_EQUAL ? expression + " is not null" : "1=0";
                }
                String parameter = parameter(single);
                if (predicate == Predicate.NOT_EQUAL) {
                    // SQL <> is never true against null, so null columns are added back
                    // explicitly.
                    return "(" + expression + " <> " + parameter + " or " + expression + " is null)";
                }
                return expression + " " + predicate.operator + " " + parameter;
            }
            // Null items are dropped, so a list holding only nulls behaves as an empty list and
            // EQUAL matches no row.
            List<Object> values = new ArrayList<Object>();
            for (Object item : ValueConverter.asObjectArray(value)) {
                Object prepared = prepare(item, attribute);
                if (prepared != null) {
                    values.add(prepared);
                }
            }
            if (predicate == Predicate.EQUAL) {
                // An empty list restricts nothing for NOT_EQUAL and matches nothing for EQUAL.
                return values.isEmpty() ? "1=0" : expression + " in (" + parameter(values) + ")";
            } else if (predicate == Predicate.NOT_EQUAL) {
                return values.isEmpty() ? "1=1"
                        : "(" + expression + " not in (" + parameter(values) + ") or " + expression + " is null)";
            }
            throw new DataException("The predicate " + predicate + " takes one value");
        }

        /**
         * Converts a value to the Java class of the attribute's type. A value of an encrypted
         * attribute is compared in encrypted form, except with CryptAlgorithm2, whose values stay
         * as converted.
         */
        private Object prepare(Object value, AttributeModel attribute) {
            Object converted = ValueConverter.convert(value, attribute.getType().getJavaClass());
            if (converted != null && attribute.getCryptAlgorithm() != null
                    && !(attribute.getCryptAlgorithm() instanceof CryptAlgorithm2)) {
                converted = attribute.getCryptAlgorithm().encrypt(converted.toString());
            }
            return converted;
        }

        /**
         * Names are p0, p1 and so on, in the order values are bound, and a list value is bound as
         * one parameter.
         */
        private String parameter(Object value) {
            String name = "p" + parameters.size();
            parameters.put(name, value);
            return ":" + name;
        }
    }

    private static String join(List<String> parts, String separator) {
        StringBuilder sb = new StringBuilder();
        for (String part : parts) {
            sb.append(sb.length() > 0 ? separator : "").append(part);
        }
        return sb.toString();
    }

    /**
     * Shows the class id, the selections and a count marker.
     */
    @Override
    public String toString() {
        return "Query[" + classId + " " + selections + (count ? " count" : "") + "]";
    }
}
