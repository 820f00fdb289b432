/*
 * Builds a Swagger 2.0 schema for the JSON form of an XML element into a Jackson object node.
 * `generate` calls `writeType`. For a complex type, `writeType` writes an object and fills its
 * properties through `writeComplexContent`, which adds base type content, attributes and then the
 * particle walked by `writeParticle`. A simple type is reduced by `baseType` to an XSD built-in,
 * and `writeSimpleType` writes its JSON type, format and a random example. The fields stay fixed
 * after construction. A per-call set of complex type names stops the walk from expanding a type
 * inside itself.
 */
package com.cyderex.xsd.json;

import com.cyderex.xsd.RandomValuesGenerator;
import com.cyderex.xsd.XsdBaseType;
import com.cyderex.xsd.XsdBaseTypeConverters;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.XMLConstants;
import javax.xml.namespace.QName;

import org.apache.ws.commons.schema.XmlSchemaAll;
import org.apache.ws.commons.schema.XmlSchemaAttribute;
import org.apache.ws.commons.schema.XmlSchemaAttributeOrGroupRef;
import org.apache.ws.commons.schema.XmlSchemaChoice;
import org.apache.ws.commons.schema.XmlSchemaCollection;
import org.apache.ws.commons.schema.XmlSchemaComplexContentExtension;
import org.apache.ws.commons.schema.XmlSchemaComplexType;
import org.apache.ws.commons.schema.XmlSchemaContent;
import org.apache.ws.commons.schema.XmlSchemaElement;
import org.apache.ws.commons.schema.XmlSchemaGroupRef;
import org.apache.ws.commons.schema.XmlSchemaObject;
import org.apache.ws.commons.schema.XmlSchemaParticle;
import org.apache.ws.commons.schema.XmlSchemaSequence;
import org.apache.ws.commons.schema.XmlSchemaSimpleContentExtension;
import org.apache.ws.commons.schema.XmlSchemaSimpleType;
import org.apache.ws.commons.schema.XmlSchemaSimpleTypeRestriction;
import org.apache.ws.commons.schema.XmlSchemaType;

/**
 * Generates the Swagger 2.0 schema of the JSON form of an XML element: a simple type gives its JSON
 * type with a random example, a complex type an object whose properties are its attributes and
 * child elements, a repeated element an array. The root schema names the element in its
 * <code>xml</code> object, as XML bodies have it.
 */
public class JsonStubGeneratorSwagger {

    /**
     * Null when built from a name of null; then `generate` writes no `xml` object.
     */
    private final QName name;
    /**
     * May be null when the element has neither an inline type nor a resolvable type name;
     * `writeType` then falls through to a plain string schema.
     */
    private final XmlSchemaType type;
    private final XmlSchemaCollection schemas;

    /**
     * Constructor for a global element.
     * @param element the element
     * @param schemas the schemas its types are found in
     */
    public JsonStubGeneratorSwagger(XmlSchemaElement element, XmlSchemaCollection schemas) {
        this.schemas = schemas;
        // A reference is replaced by its target, so the name and type come from the referenced
        // global element.
        XmlSchemaElement target = element.isRef() ? element.getRef().getTarget() : element;
        this.name = target.getQName();
        this.type = typeOf(target);
    }

    /**
     * Constructor for an element of a type.
     * @param name the name of the element
     * @param type the type
     * @param schemas the schemas its types are found in
     */
    public JsonStubGeneratorSwagger(QName name, XmlSchemaType type, XmlSchemaCollection schemas) {
        this.name = name;
        this.type = type;
        this.schemas = schemas;
    }

    /**
     * Writes the schema of the element.
     * @param generator the generator of the example values
     * @param node the node that receives the schema
     * @throws Exception if an example value cannot be written
     */
    public void generate(RandomValuesGenerator generator, ObjectNode node) throws Exception {
        // A fresh set per call, so repeated calls on one generator do not affect each other; the
        // `xml` object is added after the type's fields.
        writeType(type, generator, node, new HashSet<QName>());
        if (name != null) {
            ObjectNode xml = node.putObject("xml");
            xml.put("name", name.getLocalPart());
            // A QName with no namespace has an empty URI, so no-namespace elements get only a
            // name.
            if (name.getNamespaceURI().length() > 0) {
                xml.put("namespace", name.getNamespaceURI());
            }
        }
    }

    private XmlSchemaType typeOf(XmlSchemaElement element) {
        if (element.getSchemaType() != null) {
            return element.getSchemaType();
        }
        // An inline anonymous type wins over a type name; a name the collection cannot resolve
        // gives null, and so a string schema.
        return element.getSchemaTypeName() == null ? null : schemas.getTypeByQName(element.getSchemaTypeName());
    }

    private void writeType(XmlSchemaType schemaType, RandomValuesGenerator generator, ObjectNode node,
            Set<QName> seen) throws Exception {
        if (schemaType instanceof XmlSchemaComplexType) {
            XmlSchemaComplexType complexType = (XmlSchemaComplexType) schemaType;
            // The type and an empty properties object are written before the recursion check. If a
            // named type recurs inside itself, the inner occurrence ends as
            // `{"type":"object","properties":{}}`.
            node.put("type", "object");
            ObjectNode properties = node.putObject("properties");
            // Anonymous types have no QName and are never tracked.
            if (complexType.getQName() != null && !seen.add(complexType.getQName())) {
                return;
            }
            writeComplexContent(complexType, generator, properties, seen);
            // Removed after writing, so only ancestors block expansion; the same type used in two
            // sibling properties is expanded in both.
            if (complexType.getQName() != null) {
                seen.remove(complexType.getQName());
            }
        } else {
            // Anything not complex, including null, is written as a simple type.
            writeSimpleType(baseType(schemaType), generator, node);
        }
    }

    private void writeComplexContent(XmlSchemaComplexType complexType, RandomValuesGenerator generator,
            ObjectNode properties, Set<QName> seen) throws Exception {
        // Copied so that adding the extension's attributes below never changes the schema's own
        // list.
        List<XmlSchemaAttributeOrGroupRef> attributes = new ArrayList<XmlSchemaAttributeOrGroupRef>(
                complexType.getAttributes());
        XmlSchemaParticle particle = complexType.getParticle();
        XmlSchemaContent content = complexType.getContentModel() == null ? null
                : complexType.getContentModel().getContent();
        // For a complex extension, the base type's content is written into the same properties
        // first, then this type's own attributes and the extension's particle. A base that is not
        // found or not complex adds nothing.
        if (content instanceof XmlSchemaComplexContentExtension) {
            XmlSchemaComplexContentExtension extension = (XmlSchemaComplexContentExtension) content;
            XmlSchemaType base = schemas.getTypeByQName(extension.getBaseTypeName());
            if (base instanceof XmlSchemaComplexType) {
                writeComplexContent((XmlSchemaComplexType) base, generator, properties, seen);
            }
            attributes.addAll(extension.getAttributes());
            particle = extension.getParticle();
        } else if (content instanceof XmlSchemaSimpleContentExtension) {
            XmlSchemaSimpleContentExtension extension = (XmlSchemaSimpleContentExtension) content;
            writeSimpleType(baseType(schemas.getTypeByQName(extension.getBaseTypeName())), generator,
                    properties.putObject("value"));
            attributes.addAll(extension.getAttributes());
        }
        for (XmlSchemaAttributeOrGroupRef item : attributes) {
            // Only plain attributes are written; any other attribute item in the list is passed
            // over.
            if (item instanceof XmlSchemaAttribute) {
                XmlSchemaAttribute attribute = (XmlSchemaAttribute) item;
                if (attribute.isRef()) {
                    attribute = attribute.getRef().getTarget();
                }
                // An inline type is preferred; an unresolvable name yields null, which `baseType`
                // turns into STRING.
                XmlSchemaType attributeType = attribute.getSchemaType() != null ? attribute.getSchemaType()
                        : schemas.getTypeByQName(attribute.getSchemaTypeName());
                writeSimpleType(baseType(attributeType), generator, properties.putObject(attribute.getName()));
            }
        }
        // A null particle matches no branch in `writeParticle`, so no element properties are
        // added.
        writeParticle(particle, generator, properties, seen);
    }

    private void writeParticle(XmlSchemaParticle particle, RandomValuesGenerator generator, ObjectNode properties,
            Set<QName> seen) throws Exception {
        // Sequence, choice and all are treated alike: every branch of a choice becomes a property.
        List<Object> items = new ArrayList<Object>();
        if (particle instanceof XmlSchemaSequence) {
            items.addAll(((XmlSchemaSequence) particle).getItems());
        } else if (particle instanceof XmlSchemaChoice) {
            items.addAll(((XmlSchemaChoice) particle).getItems());
        } else if (particle instanceof XmlSchemaAll) {
            items.addAll(((XmlSchemaAll) particle).getItems());
        } else if (particle instanceof XmlSchemaElement) {
            items.add(particle);
        } else if (particle instanceof XmlSchemaGroupRef) {
            // A group reference is replaced by the group's particle, which the loop below walks as
            // a nested particle.
            items.add(schemas.getGroupByQName(((XmlSchemaGroupRef) particle).getRefName()).getParticle());
        }
        for (Object item : items) {
            if (item instanceof XmlSchemaElement) {
                XmlSchemaElement element = (XmlSchemaElement) item;
                XmlSchemaElement target = element.isRef() ? element.getRef().getTarget() : element;
                // Keyed by local name; a later element with the same name replaces the earlier
                // property.
                ObjectNode property = properties.putObject(target.getName());
                // The occurrence bound is read from the referring element, not the target. Above
                // 1, the property becomes an array and the type goes into its `items`; maxOccurs 1
                // stays a plain property.
                if (element.getMaxOccurs() > 1) {
                    property.put("type", "array");
                    property = property.putObject("items");
                }
                writeType(typeOf(target), generator, property, seen);
            } else if (item instanceof XmlSchemaParticle) {
                // Nested groups add their elements to the same properties object, not to a nested
                // one.
                writeParticle((XmlSchemaParticle) item, generator, properties, seen);
            }
        }
    }

    /* The XSD base type of a simple type: its built-in ancestor, STRING when unknown. */
    private XsdBaseType baseType(XmlSchemaType schemaType) {
        // Guards against a restriction chain that loops back on itself.
        Set<XmlSchemaObject> seen = new HashSet<XmlSchemaObject>();
        XmlSchemaType current = schemaType;
        while (current != null && seen.add(current)) {
            QName typeName = current.getQName();
            if (typeName != null && XMLConstants.W3C_XML_SCHEMA_NS_URI.equals(typeName.getNamespaceURI())) {
                XsdBaseType baseType = XsdBaseType.getByName(typeName.getLocalPart());
                // `getByName` returns STRING for names it does not know, so STRING counts only for
                // `xs:string` itself. For example, `xs:token` gives STRING, the walk goes on, and
                // it ends at the fallback below unless a restriction leads further.
                if (baseType != XsdBaseType.STRING || "string".equals(typeName.getLocalPart())) {
                    return baseType;
                }
            }
            // Only simple-type restrictions are followed; a list, union or complex type ends the
            // walk with STRING.
            if (!(current instanceof XmlSchemaSimpleType)
                    || !(((XmlSchemaSimpleType) current).getContent() instanceof XmlSchemaSimpleTypeRestriction)) {
                break;
            }
            XmlSchemaSimpleTypeRestriction restriction = (XmlSchemaSimpleTypeRestriction) ((XmlSchemaSimpleType) current)
                    .getContent();
            // An inline base type is preferred over a lookup by name.
            current = restriction.getBaseType() != null ? restriction.getBaseType()
                    : schemas.getTypeByQName(restriction.getBaseTypeName());
        }
        return XsdBaseType.STRING;
    }

    private static void writeSimpleType(XsdBaseType baseType, RandomValuesGenerator generator, ObjectNode node)
            throws Exception {
        // The example is read back from its string form to learn its Java class. A DECIMAL example
        // such as 123.45 comes back as a BigDecimal, a Number, and so gives `number`; ANYTYPE
        // skips the read and becomes a string.
        Object example = generator.generate(baseType);
        Object typed = baseType == XsdBaseType.ANYTYPE ? null
                : XsdBaseTypeConverters.toJavaValue(baseType, String.valueOf(example));
        if (typed instanceof Boolean) {
            node.put("type", "boolean");
        } else if (typed instanceof Number) {
            // INTEGER, LONG, INT and SHORT map to `integer`; DECIMAL, FLOAT and DOUBLE map to
            // `number`.
            boolean integral = baseType == XsdBaseType.INTEGER || baseType == XsdBaseType.LONG
                    || baseType == XsdBaseType.INT || baseType == XsdBaseType.SHORT;
            node.put("type", integral ? "integer" : "number");
        } else {
            // Dates, times, date-times, binary, URIs and strings all land here; TIME and ANYURI
            // get no format.
            node.put("type", "string");
            if (baseType == XsdBaseType.DATE) {
                node.put("format", "date");
            } else if (baseType == XsdBaseType.DATETIME) {
                node.put("format", "date-time");
            } else if (baseType == XsdBaseType.BASE64BINARY) {
                node.put("format", "byte");
            }
        }
        // The ObjectNode is not an array, so this sets the `example` field. Booleans and numbers
        // become JSON booleans and numbers; others become strings of their lexical form. For
        // example, an INT example 42 is written as the number 42.
        JsonDocumentUtils.setValue(node, "example", baseType, example);
    }
}
