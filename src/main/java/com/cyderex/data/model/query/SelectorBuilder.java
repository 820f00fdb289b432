package com.cyderex.data.model.query;

import java.util.ArrayList;
import java.util.List;

/**
 * The conditions of a query, combined by a boolean operator (AND by default); a selector may
 * hold nested selectors and be negated. A condition applies only when its parameter is set in the
 * query context: an attribute condition reads the parameter named by its id; a key condition the
 * parameters <code>id.keyAttributeId</code>; an association-role condition, whose roles lead from
 * another class F to the queried class (or from the queried class to F), the parameter
 * <code>id.keyAttributeIdOfF</code> and keeps the objects related to those F objects.
 */
public class SelectorBuilder {

    /**
     * These fields are read directly by Query's translator.
     */
    BooleanOperator operator = BooleanOperator.AND;
    boolean negated;
    /**
     * The items are nested SelectorBuilders or ConditionBuilders, in the order they were added.
     * Any other item fails translation.
     */
    final List<Object> items = new ArrayList<Object>();

    SelectorBuilder() {
    }

    /**
     * Null selectors are skipped.
     */
    SelectorBuilder(BooleanOperator operator, SelectorBuilder... selectors) {
        this.operator = operator;
        for (SelectorBuilder selector : selectors) {
            if (selector != null) {
                items.add(selector);
            }
        }
    }

    /**
     * Sets the boolean operator.
     * @param booleanOperator the operator
     * @return this selector
     */
    public SelectorBuilder booleanOperator(BooleanOperator booleanOperator) {
        this.operator = booleanOperator;
        return this;
    }

    /**
     * Negates the selector.
     * @return this selector
     */
    public SelectorBuilder negate() {
        // Negation toggles, so calling this twice cancels it.
        this.negated = !negated;
        return this;
    }

    /**
     * Adds a nested selector.
     * @return the nested selector
     */
    public SelectorBuilder selector() {
        // A nested selector starts with AND and does not inherit this selector's operator.
        SelectorBuilder nested = new SelectorBuilder();
        items.add(nested);
        return nested;
    }

    /**
     * Adds a condition on attributes.
     * @param id the condition id, the name of its parameter
     * @return the condition
     */
    public ConditionBuilder attributeCondition(String id) {
        return add(ConditionBuilder.ATTRIBUTE, id);
    }

    /**
     * Adds a condition on attributes.
     * @param id the condition id, the name of its parameter
     * @param name the condition name
     * @return the condition
     */
    public ConditionBuilder attributeCondition(String id, String name) {
        return attributeCondition(id);
    }

    /**
     * Adds a condition on the key.
     * @param id the condition id, the prefix of its parameters
     * @return the condition
     */
    public ConditionBuilder keyCondition(String id) {
        return add(ConditionBuilder.KEY, id);
    }

    /**
     * Adds a condition on the key.
     * @param id the condition id, the prefix of its parameters
     * @param name the condition name
     * @return the condition
     */
    public ConditionBuilder keyCondition(String id, String name) {
        return keyCondition(id);
    }

    /**
     * Adds a condition on related objects.
     * @param id the condition id, the prefix of its parameter
     * @return the condition
     */
    public ConditionBuilder associationRoleCondition(String id) {
        return add(ConditionBuilder.ROLE, id);
    }

    private ConditionBuilder add(int kind, String id) {
        ConditionBuilder condition = new ConditionBuilder(kind, id);
        items.add(condition);
        return condition;
    }

    /**
     * A condition of a selector.
     */
    public static final class ConditionBuilder {
        /**
         * Any kind other than ATTRIBUTE or KEY is translated as a role condition.
         */
        static final int ATTRIBUTE = 0;
        static final int KEY = 1;
        static final int ROLE = 2;

        final int kind;
        final String id;
        /**
         * With the empty defaults, an attribute condition without attributes is dropped, and a
         * role condition without roles fails at translation.
         */
        String[] attributes = new String[0];
        String[] roles = new String[0];
        Predicate predicate = Predicate.EQUAL;

        ConditionBuilder(int kind, String id) {
            this.kind = kind;
            this.id = id;
        }

        /**
         * Sets the attributes compared (any of them matching): attribute ids, or paths of role
         * ids ending with an attribute id, joined by dots.
         * @param attributeIds the attribute paths
         * @return this condition
         */
        public ConditionBuilder attribute(String... attributeIds) {
            // The array is kept as given, not copied.
            this.attributes = attributeIds;
            return this;
        }

        /**
         * Sets the comparison (EQUAL by default).
         * @param value the predicate
         * @return this condition
         */
        public ConditionBuilder predicate(Predicate value) {
            this.predicate = value;
            return this;
        }

        /**
         * Sets the path of roles of an association-role condition.
         * @param roleIds the role ids
         * @return this condition
         */
        public ConditionBuilder role(String... roleIds) {
            this.roles = roleIds;
            return this;
        }
    }
}
