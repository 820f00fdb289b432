/*
 * Turns request parameters into a domain query and the parameter values it reads. A tokenizer and
 * recursive-descent parser turn the filter into a tree of nested selectors, and the sort string
 * becomes orderBy calls. Each comparison becomes an attribute condition with a generated parameter
 * id, and its literal is stored in the context under that id, so getQuery and getContext must be
 * used together. Property names in both filter and sort pass through the builder's translator.
 * Page and page size are only carried along, and the total count is stored for the caller.
 */
package com.cyderex.data.odata;

import com.cyderex.data.DataException;
import com.cyderex.data.model.query.BooleanOperator;
import com.cyderex.data.model.query.Predicate;
import com.cyderex.data.model.query.Query;
import com.cyderex.data.model.query.QueryBuilder;
import com.cyderex.data.model.query.SelectorBuilder;
import com.cyderex.data.query.DefaultQueryContext;
import com.cyderex.data.query.QueryContext;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * A data-service query from request parameters: a filter in an OData-like language, a sort, and a
 * page (from 1; 0 means the first) of a page size. The filter compares properties with literals
 * (<code>name eq 'Ann'</code>, <code>price ge 10.5</code>, <code>x ne null</code>) with eq, ne, gt,
 * ge, lt, le, and combines comparisons with and, or, not and parentheses; literals are strings in
 * single quotes ('' for a quote), numbers, true, false and null. The sort lists properties, each
 * followed by asc or desc, separated by commas.
 */
public class ODataQuery {

    private final String filter;
    private final List<String> sort;
    private final int page;
    private final int pageSize;
    private final Query query;
    /**
     * Filled by the Parser during construction, one entry per comparison, keyed by the generated
     * condition id.
     */
    private final DefaultQueryContext context = DefaultQueryContext.createNew();
    /**
     * Stays -1 until setTotalCount is called; nothing here computes it.
     */
    private long totalCount = -1;

    private ODataQuery(ApiQueryBuilder builder) throws DataException {
        this.filter = builder.filter;
        this.page = builder.page;
        this.pageSize = builder.pageSize;
        List<String> sorts = new ArrayList<String>();
        QueryBuilder queryBuilder = QueryBuilder.from(builder.classId);
        // A null or blank filter adds no selector, so the query has no conditions. Otherwise
        // queryBuilder.selector() creates the root selector that the parser nests its groups into.
        if (builder.filter != null && !builder.filter.trim().isEmpty()) {
            new Parser(builder.filter, builder.translator).parse(queryBuilder.selector());
        }
        if (builder.sort != null) {
            // Example: "name desc, price" splits into "name desc" and " price"; the first gives
            // words [name, desc] and sorts descending, the second is trimmed to [price] and sorts
            // ascending. An empty item, as in "a,,b", trims and splits to [""] and is skipped.
            for (String item : builder.sort.split(",")) {
                String[] words = item.trim().split("\\s+");
                if (words[0].isEmpty()) {
                    continue;
                }
                boolean descending = words.length > 1 && "desc".equalsIgnoreCase(words[1]);
                // Rejects three or more words, or a second word other than asc or desc in any
                // case; "name up" fails here.
                if (words.length > 2 || words.length == 2 && !descending && !"asc".equalsIgnoreCase(words[1])) {
                    throw new DataException("Invalid sort '" + item.trim() + "'");
                }
                // translate throws DataException for an unknown property. orderBy gets the
                // attribute id, while sorts keeps the trimmed text as written.
                queryBuilder.orderBy(builder.translator.translate(words[0]), !descending);
                sorts.add(item.trim());
            }
        }
        this.sort = Collections.unmodifiableList(sorts);
        this.query = queryBuilder.build();
    }

    /** @return the query of the filter and sort */
    public Query getQuery() {
        return query;
    }

    /** @return the parameter values of the filter */
    public QueryContext getContext() {
        return context;
    }

    /** @return the filter, or null */
    public String getFilter() {
        return filter;
    }

    /** @return the sort items */
    public List<String> getSort() {
        return sort;
    }

    /** @return the page */
    public int getPage() {
        return page;
    }

    /** @return the page size */
    public int getPageSize() {
        return pageSize;
    }

    /** @return the number of objects matching the filter, -1 when unknown */
    public long getTotalCount() {
        return totalCount;
    }

    /** @param value the number of objects matching the filter, -1 when unknown */
    public void setTotalCount(long value) {
        this.totalCount = value;
    }

    /**
     * Builds OData queries.
     */
    public static final class ApiQueryBuilder {
        private String filter;
        private String sort;
        private int page;
        private int pageSize;
        private String classId;
        private DefaultTokenTranslator translator;

        private ApiQueryBuilder() {
        }

        /** @return a new builder */
        public static ApiQueryBuilder newInstance() {
            return new ApiQueryBuilder();
        }

        /** @param value the filter, or null @return this builder */
        public ApiQueryBuilder filter(String value) {
            this.filter = value;
            return this;
        }

        /** @param value the page @return this builder */
        public ApiQueryBuilder page(int value) {
            this.page = value;
            return this;
        }

        /** @param value the page size @return this builder */
        public ApiQueryBuilder pageSize(int value) {
            this.pageSize = value;
            return this;
        }

        /** @param value the sort, or null @return this builder */
        public ApiQueryBuilder sorting(String value) {
            this.sort = value;
            return this;
        }

        /** @param value the id of the queried class @return this builder */
        public ApiQueryBuilder domainClassIdentifier(String value) {
            this.classId = value;
            return this;
        }

        /** @param value the translator of property names @return this builder */
        public ApiQueryBuilder tokenTranslator(DefaultTokenTranslator value) {
            this.translator = value;
            return this;
        }

        /**
         * Builds the query.
         * @return the query
         * @throws DataException if the filter or sort is invalid
         */
        public ODataQuery build() throws DataException {
            return new ODataQuery(this);
        }
    }

    /**
     * Inner, not static, so it can write into the enclosing context. Tokens are Strings (words and
     * parentheses) or Literals (quoted strings and numbers); position indexes the next unread
     * token, and conditions counts comparisons to make unique ids.
     */
    private final class Parser {
        private final String text;
        private final DefaultTokenTranslator translator;
        private final List<Object> tokens = new ArrayList<Object>();
        private int position;
        private int conditions;

        /**
         * Tokenizing first makes lexical errors surface before any selector is added.
         */
        Parser(String text, DefaultTokenTranslator translator) throws DataException {
            this.text = text;
            this.translator = translator;
            tokenize();
        }

        /**
         * All tokens must be consumed. In "a eq 1 b", parsing stops at "b" because it is not "or",
         * so this throws "Unexpected 'b'".
         */
        void parse(SelectorBuilder root) throws DataException {
            parseOr(root);
            if (position < tokens.size()) {
                throw error("Unexpected '" + tokens.get(position) + "'");
            }
        }

        /**
         * Each OR group holds AND groups, which gives and the higher precedence. Example: "a eq 1
         * or b eq 2 and c eq 3" yields an OR group with the AND groups [a] and [b, c]. Even a lone
         * comparison is wrapped in one OR and one AND selector.
         */
        private void parseOr(SelectorBuilder parent) throws DataException {
            SelectorBuilder group = parent.selector().booleanOperator(BooleanOperator.OR);
            parseAnd(group);
            while (accept("or")) {
                parseAnd(group);
            }
        }

        private void parseAnd(SelectorBuilder parent) throws DataException {
            SelectorBuilder group = parent.selector();
            parseUnary(group);
            while (accept("and")) {
                parseUnary(group);
            }
        }

        /**
         * A not adds a negated selector and puts exactly one unary into it, so "not a eq 1 and b
         * eq 2" negates only the first comparison. A parenthesis starts a fresh OR group inside
         * the current AND group.
         */
        private void parseUnary(SelectorBuilder parent) throws DataException {
            if (accept("not")) {
                parseUnary(parent.selector().negate());
            } else if (accept("(")) {
                parseOr(parent);
                expect(")");
            } else {
                parseComparison(parent);
            }
        }

        /**
         * The property must be an ASCII identifier that is not a keyword and not a literal. Words
         * the tokenizer accepts under Java rules, such as non-ASCII letters, are rejected here.
         */
        private void parseComparison(SelectorBuilder parent) throws DataException {
            Object property = next();
            if (!(property instanceof String) || !((String) property).matches("[A-Za-z_$][\\w$]*")
                    || isKeyword((String) property)) {
                throw error("Property expected instead of '" + property + "'");
            }
            Object operator = next();
            // The operator matches in any case. A Literal token yields null and so reports an
            // error.
            Predicate predicate = operator instanceof String ? predicate(((String) operator).toLowerCase(Locale.ROOT)) : null;
            if (predicate == null) {
                throw error("Comparison operator expected instead of '" + operator + "'");
            }
            Object literal = next();
            Object value;
            // Quoted strings give String values and numbers give BigDecimal. Bare true, false and
            // null arrive as words; Boolean.valueOf ignores case, so "TRUE" gives true.
            if (literal instanceof Literal) {
                value = ((Literal) literal).value;
            } else if ("true".equalsIgnoreCase(String.valueOf(literal)) || "false".equalsIgnoreCase(String.valueOf(literal))) {
                value = Boolean.valueOf((String) literal);
            } else if ("null".equalsIgnoreCase(String.valueOf(literal))) {
                value = null;
            } else {
                throw error("Literal expected instead of '" + literal + "'");
            }
            // Ids run odata0, odata1 and so on in the order they appear. The counter belongs to
            // the single Parser of this query, so ids are unique within its context.
            String id = "odata" + conditions++;
            parent.attributeCondition(id, (String) property).attribute(translator.translate((String) property))
                    .predicate(predicate);
            context.set(id, value);
        }

        /**
         * The two arrays are parallel: the name at index i maps to the predicate at index i. Any
         * other word returns null.
         */
        private Predicate predicate(String operator) {
            String[] names = {"eq", "ne", "gt", "ge", "lt", "le"};
            Predicate[] predicates = {Predicate.EQUAL, Predicate.NOT_EQUAL, Predicate.GREATER, Predicate.GREATER_OR_EQUAL,
                Predicate.LESS, Predicate.LESS_OR_EQUAL};
            for (int i = 0; i < names.length; i++) {
                if (names[i].equals(operator)) {
                    return predicates[i];
                }
            }
            return null;
        }

        private boolean isKeyword(String word) {
            // (?i) makes the match ignore case, and matches requires the whole word to be one of
            // these.
            return word.matches("(?i)and|or|not|eq|ne|gt|ge|lt|le|true|false|null");
        }

        /**
         * Only String tokens are compared, so a quoted 'and' stays data and never acts as a
         * keyword.
         */
        private boolean accept(String word) {
            if (position < tokens.size() && tokens.get(position) instanceof String
                    && ((String) tokens.get(position)).equalsIgnoreCase(word)) {
                position++;
                return true;
            }
            return false;
        }

        private void expect(String word) throws DataException {
            if (!accept(word)) {
                throw error("'" + word + "' expected");
            }
        }

        /**
         * Input that ends early, such as "a eq", fails here with "Unexpected end".
         */
        private Object next() throws DataException {
            if (position >= tokens.size()) {
                throw error("Unexpected end");
            }
            return tokens.get(position++);
        }

        private DataException error(String message) {
            return new DataException(message + " in filter '" + text + "'");
        }

        /**
         * Inside quotes, two quotes make one: 'O''Neil' gives O'Neil. A string with no closing
         * quote throws.
         */
        private void tokenize() throws DataException {
            int i = 0;
            while (i < text.length()) {
                char c = text.charAt(i);
                if (Character.isWhitespace(c)) {
                    i++;
                } else if (c == '(' || c == ')') {
                    tokens.add(String.valueOf(c));
                    i++;
                } else if (c == '\'') {
                    StringBuilder sb = new StringBuilder();
                    i++;
                    while (true) {
                        if (i >= text.length()) {
                            throw error("Unterminated string");
                        }
                        if (text.charAt(i) == '\'') {
                            if (i + 1 < text.length() && text.charAt(i + 1) == '\'') {
                                sb.append('\'');
                                i += 2;
                                continue;
                            }
                            i++;
                            break;
                        }
                        sb.append(text.charAt(i++));
                    }
                    tokens.add(new Literal(sb.toString()));
                } else if (Character.isDigit(c) || (c == '-' || c == '+' || c == '.') && i + 1 < text.length()
                        && Character.isDigit(text.charAt(i + 1))) {
                    int start = i++;
                    while (i < text.length() && (Character.isLetterOrDigit(text.charAt(i)) || text.charAt(i) == '.'
                            || (text.charAt(i) == '-' || text.charAt(i) == '+')
                            && Character.toLowerCase(text.charAt(i - 1)) == 'e')) {
                        i++;
                    }
                    try {
                        tokens.add(new Literal(new BigDecimal(text.substring(start, i))));
                    } catch (NumberFormatException e) {
                        throw error("Invalid number '" + text.substring(start, i) + "'");
                    }
                } else if (Character.isJavaIdentifierStart(c)) {
                    int start = i++;
                    while (i < text.length() && Character.isJavaIdentifierPart(text.charAt(i))) {
                        i++;
                    }
                    tokens.add(text.substring(start, i));
                } else {
                    throw error("Unexpected character '" + c + "'");
                }
            }
        }
    }

    /**
     * Wraps parsed values so the parser can tell data from words; toString lets error messages
     * show the value.
     */
    private static final class Literal {
        final Object value;

        Literal(Object value) {
            this.value = value;
        }

        @Override
        public String toString() {
            return String.valueOf(value);
        }
    }
}
