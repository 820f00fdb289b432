package com.cyderex.data.model.query;

import java.util.ArrayList;
import java.util.List;

/**
 * Two queries on one class combined: the selection and limits of the first (or of the second
 * when the first has none), the conditions of both joined by an operator, the sorts of both.
 */
public class CompositeQuery extends Query {

    /**
     * Constructor.
     * @param operator the operator joining the conditions
     * @param first the first query
     * @param second the second query
     */
    public CompositeQuery(BooleanOperator operator, Query first, Query second) {
        // Selection and key selection come from the first query unless its selection is empty.
        // maxResults is the first query's when positive, else the second's: limits 0 and 10 give
        // 10. Sorts are the first query's, then the second's.
        super(first.classId, first.selections.isEmpty() ? second.selections : first.selections,
                first.selections.isEmpty() ? second.selectKey : first.selectKey, first.distinct || second.distinct,
                first.maxResults > 0 ? first.maxResults : second.maxResults,
                new SelectorBuilder(operator, first.selector, second.selector), concat(first.orders, second.orders), false);
        // The class check can only follow the super call, which Java requires first.
        if (!first.classId.equals(second.classId)) {
            throw new IllegalArgumentException("Cannot combine queries on " + first.classId + " and " + second.classId);
        }
    }

    private static List<String[]> concat(List<String[]> first, List<String[]> second) {
        List<String[]> orders = new ArrayList<String[]>(first);
        orders.addAll(second);
        return orders;
    }
}
