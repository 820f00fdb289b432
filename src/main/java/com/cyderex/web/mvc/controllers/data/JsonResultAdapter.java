/*
 * Builds the JSON response for query results of one class model. Rows from a ResultIterator become
 * ObjectNodes keyed by their class key, association keys are later merged in as role properties,
 * and write emits one object holding the data plus timestamp, paging, sort, filter, total count,
 * checksum, deleted ids and object ids. Up to THRESHOLD rows stay in memory inside
 * containerObject. Beyond that, every row is streamed to a temporary JSON array file, and
 * thresholdPassed switches the association merge and write to a streaming path. Callers set data
 * (setData or setDetails) before updateAssociationsData, and write last.
 */
package com.cyderex.web.mvc.controllers.data;

import com.fasterxml.jackson.core.JsonEncoding;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.cyderex.data.blob.Blob;
import com.cyderex.data.blob.BlobFactory;
import com.cyderex.data.blob.EmptyBlob;
import com.cyderex.data.model.AssociationRoleModel;
import com.cyderex.data.model.AttributeModel;
import com.cyderex.data.model.BlobAttributeModel;
import com.cyderex.data.model.Cardinality;
import com.cyderex.data.model.ClassModel;
import com.cyderex.data.model.DomainModel;
import com.cyderex.data.odata.ODataQuery;
import com.cyderex.data.query.ClassKey;
import com.cyderex.data.query.ResultAdapter;
import com.cyderex.data.query.ResultHeader;
import com.cyderex.data.query.ResultIterator;
import com.cyderex.data.query.ResultList;
import com.cyderex.log.Log;
import com.cyderex.log.LogFactory;
import com.cyderex.rtx.RTXException;
import com.cyderex.xsd.XsdBaseType;
import com.cyderex.xsd.json.JsonDocumentUtils;

import java.io.File;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.ObjectUtils;
import org.springframework.util.StringUtils;

/**
 * JSON document builder for query results; large results are kept in a
 * temporary file instead of memory.
 */
public class JsonResultAdapter {

	private static final Log LOG = LogFactory.getLog(JsonResultAdapter.class);
	
	/**
	 * Rows held in memory before switching to a file: 1000 rows stay in memory, and a 1001st row
	 * moves the whole result to a temporary file.
	 */
	private static final int THRESHOLD = 1000;

	private static final String DELETED_OBJECT_IDS_FIELD_NAME = "deletedObjectIds";
	
	private static final String OBJECT_IDS_FIELD_NAME = "objectIds";
	
	private static final String OBJECT_IDS_CHECKSUM_FIELD_NAME = "checksum";

	private static final String TIMESTAMP_FIELD_NAME = "timestamp";

	private static final String DATA_FIELD_NAME = "data";
	
	private static final String SORT_FIELD_NAME = "sort";

	private static final String FILTER_FIELD_NAME = "filter";

	private static final String PAGE_FIELD_NAME = "page";

	private static final String PAGE_SIZE_FIELD_NAME = "pageSize";

	private static final String TOTAL_COUNT_FIELD_NAME = "totalCount";

	private final ClassModel classModel;

	/**
	 * Document written in memory mode; setDetails replaces it with a single row object instead of
	 * a wrapper with a data array.
	 */
	private ObjectNode containerObject;

	/**
	 * Once true, rows live in dataFile, new rows are no longer registered in jsonNodesByOid, and
	 * write and the association merge take their file branches.
	 */
	private boolean thresholdPassed;

	/**
	 * Key string of each converted row in conversion order; entries are only appended.
	 */
	private final List<String> managedKeys;

	/**
	 * Row nodes by key string, filled only in memory mode, so updateAssociationsData can edit
	 * nodes that already sit inside the data array.
	 */
	private final Map<String, ObjectNode> jsonNodesByOid;
	
	private Integer checksum;
	
	/**
	 * Temporary JSON array of row objects in file mode; after the association merge it points to
	 * the merged file.
	 */
	private File dataFile;

	private ArrayNode deleteHistory;

	private String timestamp;

	private ArrayNode allObjectIds;

	private String filter;

	/**
	 * Written by write only when above -1; the int default of zero passes that check.
	 */
	private int page;

	private int pageSize;

	/**
	 * Stays null until setQueryMetadata copies the count from the query.
	 */
	private Long totalCount;

	private ArrayNode sort;

	/**
	 * Starts in memory mode with an empty container and empty key bookkeeping.
	 */
	public JsonResultAdapter(ClassModel classModel, DomainModel dm) {
		this.classModel = classModel;
		this.containerObject = JsonNodeFactory.instance.objectNode();
		this.thresholdPassed = false;
		this.dataFile = null;
		this.jsonNodesByOid = Maps.newHashMap();
		this.managedKeys = Lists.newArrayList();
	}

	/**
	 * A JsonNode becomes the data field, a File switches to file mode and is used as the row
	 * array, and any other type leaves the state unchanged.
	 */
	public void setData(Object object) throws Exception {
		if (object instanceof JsonNode) {
			containerObject.set(DATA_FIELD_NAME, (JsonNode) object);
		} else if (object instanceof File) {
			this.dataFile = (File) object;
			this.thresholdPassed = true;
		}
	}

	// Populate result array
	public void setData(ResultIterator<Object[]> resultIterator, String key,
						ClassKey classKey, ODataQuery oDataQuery) throws Exception {
		if (LOG.isTraceEnabled()) {
			LOG.trace("Preparing JSON result...");
		}
		// Each row is converted and appended to data, and i counts converted rows; each conversion
		// also appends the row's key to classKey.
		ArrayNode data = JsonNodeFactory.instance.arrayNode();
		int i = 0;
		if (resultIterator.hasNext()) {
			Map<String, ObjectNode> jsonNodesByOid = Maps.newHashMap();
			while (resultIterator.hasNext()) {
				// Checked before next(), so the row that crosses the limit is still unread and is
				// handled by the file writer instead of being lost.
				if (i >= THRESHOLD) {
					thresholdPassed = true;
					serializeDataToFile(resultIterator, data, classKey, jsonNodesByOid, oDataQuery);
					LOG.trace("JSON result prepared (temporary file)");
					return;
				} else {
					Map<Object, Object> row = ResultAdapter.toMap(resultIterator.getHeaders(), resultIterator.next());
					data.add(convertObjectToJson(row, classKey));
				}
				i++;
			}
		}
		// A total count of -1 means unknown, so it is set to the rows read; 250 rows give 250.
		if(oDataQuery != null)
		if (oDataQuery.getTotalCount() == -1) {
			oDataQuery.setTotalCount(i);
		}
		// The row nodes here are the same objects held in jsonNodesByOid, so later association
		// updates show up in this array.
		containerObject.set(DATA_FIELD_NAME, data);
		LOG.trace("JSON result prepared (in memory)");
	}
	
	/**
	 * Writes the already converted rows first, then drains the iterator, all into one JSON array.
	 */
	private void serializeDataToFile(ResultIterator<Object[]> resultIterator, ArrayNode data, ClassKey classKey, 
			Map<String, ObjectNode> jsonNodesByOid, ODataQuery oDataQuery) throws Exception {
		this.dataFile = File.createTempFile("data", ".json");
		// The temp file is removed at JVM exit unless it is deleted earlier, as
		// completeSerializationToFile does.
		dataFile.deleteOnExit();
		// Starting from the in-memory count keeps the total correct: 1000 buffered plus 500
		// streamed rows give 1500.
		int resultCount = data.size();
		
		JsonFactory jsonfactory = null;
		JsonGenerator jsonGenerator = null;

		try {
			jsonfactory = new JsonFactory();
			jsonGenerator = jsonfactory.createGenerator(dataFile, JsonEncoding.UTF8);
			// writeTree on a generator needs a codec to serialize tree nodes.
			jsonGenerator.setCodec(new ObjectMapper());
			jsonGenerator.writeStartArray();
			for(int i=0; i < data.size(); i++) {
				jsonGenerator.writeTree(data.get(i));
			}
			while(resultIterator.hasNext()) {
				
				jsonGenerator.writeTree(convertObjectToJson(
						ResultAdapter.toMap(resultIterator.getHeaders(), resultIterator.next()), classKey));
				resultCount++;
			}
			jsonGenerator.writeEndArray();
			if(oDataQuery != null)
			if (oDataQuery.getTotalCount() == -1) {
				oDataQuery.setTotalCount(resultCount);
			}
		} finally {
			// Closing the generator completes and releases the file even if conversion fails
			// midway.
			if (jsonGenerator != null)
				jsonGenerator.close();
		}
	}

	/**
	 * Streams dataFile object by object, adds each outgoing role's property from the grouped
	 * association keys, writes the results to a new temp file, and then swaps dataFile to that
	 * file.
	 */
	private void completeSerializationToFile(ClassKey classKey, Map<AssociationRoleModel, ResultList<Object[]>> associationKeys) throws Exception {
		File finalResultFile = File.createTempFile("finalData", ".json");
		finalResultFile.deleteOnExit();
		Map<AssociationRoleModel, Map<String, Object[]>> keyValues = computeKeyValues(associationKeys);
		JsonFactory jsonFactory = new JsonFactory();
		JsonGenerator jsonGenerator = null;
		JsonParser jsonParser = null;
		try {
			jsonGenerator = jsonFactory.createGenerator(finalResultFile, JsonEncoding.UTF8);
			jsonParser = jsonFactory.createParser(dataFile);
			jsonGenerator.setCodec(new ObjectMapper());
			jsonGenerator.writeStartArray();
			JsonToken token;
			ObjectMapper mapper = new ObjectMapper();
			jsonParser.setCodec(mapper);
			while ((token = jsonParser.nextToken()) != null) {
				// Only START_OBJECT tokens start a row; readValueAsTree consumes the whole object,
				// so nested objects are never seen here, and the outer array tokens are skipped.
				if (token.equals(JsonToken.START_OBJECT)){
					ObjectNode jsonNode = jsonParser.readValueAsTree();
					for (AssociationRoleModel roleModel: keyValues.keySet()) {
						Map<String, Object[]> keyValuesMap = keyValues.get(roleModel);
						String roleName = roleModel.getPropertyName();
							// A role whose query returned no rows still gets a property: an empty
							// array for many-valued roles, or null for single-valued ones.
							if (keyValuesMap.isEmpty()) {
								if (Cardinality.MULTIPLE == roleModel.getMaxCard()) {
									if (!jsonNode.has(roleName)) {
										jsonNode.set(roleName, JsonNodeFactory.instance.arrayNode());
									}
								} else {
									jsonNode.set(roleName, JsonNodeFactory.instance.nullNode());
								}
								continue;
							}
							List<AttributeModel> targetKeyAttributes = roleModel.getTargetClassModel().getKeyAttributes();
							// Composite target keys are joined into one string by computeKeyValue,
							// so they are typed as STRING.
							XsdBaseType targetKeyType = targetKeyAttributes.size() > 1 ? XsdBaseType.STRING : XsdBaseType.getByWebMlType(targetKeyAttributes.get(0).getType().typeName);
							// computeKey must produce the same string that computeKeyValues built
							// from raw values; a key id 7 gives "7", and a composite (3, "A")
							// gives "3|A".
							Object[] targetKeyValues = keyValuesMap.get(computeKey(jsonNode));
							if (targetKeyValues != null) {
								if (Cardinality.MULTIPLE == roleModel.getMaxCard()) {
									// The stored array holds the key groups of all linked targets
									// back to back, so it is walked in steps of the key size; two
									// key attributes and three targets give six values read at i =
									// 0, 2 and 4.
									for (int i = 0; i < targetKeyValues.length; i += targetKeyAttributes.size()) {
										Object value = computeKeyValue(ArrayUtils.subarray(targetKeyValues, i, i + targetKeyAttributes.size()));
										if (!jsonNode.has(roleName)) {
											jsonNode.set(roleName, JsonNodeFactory.instance.arrayNode());
										}
										if (value != null) {
											JsonDocumentUtils.addValue(
													(ArrayNode) jsonNode.get(roleName), targetKeyType, value);
										}
									}
								} else {
									// The whole stored array becomes one value: one key attribute
									// with one link gives the raw key, and anything longer is
									// joined with '|'.
									Object value = computeKeyValue(targetKeyValues);
									if (value != null) {
										JsonDocumentUtils.setValue(jsonNode, roleName, targetKeyType, value);
									} else {
										jsonNode.set(roleName, JsonNodeFactory.instance.nullNode());
									}
								}
							} else if (Cardinality.MULTIPLE == roleModel.getMaxCard()) {
								if (!jsonNode.has(roleName)) {
									jsonNode.set(roleName, JsonNodeFactory.instance.arrayNode());
								}
							} else {
								jsonNode.set(roleName, JsonNodeFactory.instance.nullNode());
							}
					}
					jsonGenerator.writeTree(jsonNode);
				}
			}
			jsonGenerator.writeEndArray();
		} finally {
			if (jsonGenerator != null)
				jsonGenerator.close();
			if (jsonParser != null)
				jsonParser.close();
		}
		// The old file is deleted only after both streams are closed, and the merged file takes
		// its place.
		if (this.dataFile.exists()) {
			this.dataFile.delete();
		}
		this.dataFile = finalResultFile;
	}

	/**
	 * Groups association rows per outgoing role of the class by source key string. Each row has
	 * the target key columns first, then the source key columns. Rows for the same source are
	 * concatenated, so targets 5 and 9 give [5, 9]. Roles absent from associationKeys get no
	 * entry.
	 */
	private Map<AssociationRoleModel, Map<String, Object[]>> computeKeyValues(
			Map<AssociationRoleModel, ResultList<Object[]>> associationKeys) {
		int sourceClassKeyAttributeCount = classModel.getKeyAttributes().size();
		Map<AssociationRoleModel, Map<String, Object[]>> keyValues = Maps.newHashMap();
		for (AssociationRoleModel roleModel : classModel.getOutgoingRoles()) {
			ResultList<Object[]> resultList = associationKeys.get(roleModel);
			if (resultList != null) {
				Map<String, Object[]> values = Maps.newHashMap();
				List<ResultHeader> headers = resultList.getHeaders();
				ClassModel targetClassModel = roleModel.getTargetClassModel();
				int targetClassKeyAttributeCount = targetClassModel.getKeyAttributes().size();
				for (Object[] result: resultList) {
					Object[] sourceKeyValues = new Object[sourceClassKeyAttributeCount];
					Object[] targetKeyValues = new Object[targetClassKeyAttributeCount];
					for (int i = 0; i < headers.size(); i++) {
						if (i < targetClassKeyAttributeCount) {
							targetKeyValues[i] = result[i];
						} else {
							sourceKeyValues[i - targetClassKeyAttributeCount] = result[i];
						}
					}
					// ObjectUtils.toString turns a null key into an empty string, so such rows
					// group under "".
					String sourceKey = ObjectUtils.toString(computeKeyValue(sourceKeyValues));
					if (values.containsKey(sourceKey)) {
						values.put(sourceKey, ArrayUtils.addAll(values.get(sourceKey), targetKeyValues));
					} else {
						values.put(sourceKey, targetKeyValues);
					}
				}
				keyValues.put(roleModel, values);
			}
		}
		return keyValues;
	}

	/**
	 * Rebuilds a row's source key from its JSON key properties read as text, so it can be compared
	 * with strings built from raw query values.
	 */
	private String computeKey(ObjectNode node) {
		Object[] sourceKeyAttributeValues = new Object[classModel.getKeyAttributes().size()];
		int i = 0;
		for (AttributeModel attributeModel : classModel.getKeyAttributes()) {
			JsonNode jsonNode = node.get(attributeModel.getPropertyName());
			sourceKeyAttributeValues[i++] = jsonNode != null ? jsonNode.asText() : null;
		}
		return ObjectUtils.toString(computeKeyValue(sourceKeyAttributeValues));
	}

	/**
	 * Reads only the first row, calling next() without hasNext(), so a row must exist; the row
	 * object becomes the container and the timestamp is set.
	 */
	public void setDetails(ResultIterator<Object[]> resultIterator,
			ClassKey classKey, ObjectNode originalDoc, String timestamp) throws Exception {
		Map<Object, Object> row = ResultAdapter.toMap(resultIterator.getHeaders(), resultIterator.next());
		// Runs before conversion, so a blob that originalDoc marks as "empty" enters the row as
		// EmptyBlob.
		setBlobForUpdate(row, originalDoc, classModel);
		this.containerObject = convertObjectToJson(row, classKey);
		setTimestamp(timestamp);
	}

	/**
	 * Reads the key attribute values by attribute id, appends them to classKey, and uses the
	 * string form of that last entry as the row key. Attributes absent from the row are omitted,
	 * and present nulls become JSON null.
	 */
	private ObjectNode convertObjectToJson(Map<Object, Object> row, ClassKey classKey) throws Exception {
		ObjectNode jsonNode = JsonNodeFactory.instance.objectNode();
		Object[] keyAttributeValues = new Object[classModel.getKeyAttributes().size()];
		int keyAttributeIndex = 0;
		for (AttributeModel attribute: classModel.getKeyAttributes()) {
			keyAttributeValues[keyAttributeIndex++] = row.get(attribute.getId());
		}
		classKey.add(keyAttributeValues);
		// size() - 1 is the entry added just above.
		String keyStr = classKey.getStringValue(classKey.size() - 1);
		if (!thresholdPassed) {
			jsonNodesByOid.put(keyStr, jsonNode);
		}
		managedKeys.add(keyStr);
		for (AttributeModel attribute: classModel.getAttributes()) {
			if (!row.containsKey(attribute.getId()))
				continue;
			Object value = row.get(attribute.getId());
			String propertyName = attribute.getPropertyName();
			// Blob values become a cacheable id built from the row's key; a non-null value that is
			// not a Blob is skipped.
			if (attribute instanceof BlobAttributeModel) {
				if (value instanceof Blob) {
					jsonNode.set(propertyName, BlobIdentifier.getCacheableId(classKey.getKeyAt(classKey.size() - 1),
							(BlobAttributeModel)attribute, (Blob)value));
				} else if (value == null) {
					jsonNode.set(propertyName, JsonNodeFactory.instance.nullNode());
				}
			} else if (value != null) {
				// The JSON type is derived from the attribute's type name.
				JsonDocumentUtils.setValue(jsonNode, propertyName, XsdBaseType
						.getByWebMlType(attribute.getType().typeName), value);
			} else {
				jsonNode.set(propertyName, JsonNodeFactory.instance.nullNode());
			}
		}
		return jsonNode;
	}

    // Adds the association keys to the result, in memory or in the temporary file
	public void updateAssociationsData(Map<AssociationRoleModel, ResultList<Object[]>> associationKeys,
									   ClassKey classKey) throws Exception {

		LOG.trace("Updating association data...");

		// classKey is used only by the file path; the memory path edits the registered nodes
		// directly.
		if (!this.thresholdPassed) {
			updateAssociationsData(associationKeys);
		} else {
			completeSerializationToFile(classKey, associationKeys);
		}

		LOG.trace("Association data updated");
	}

	/**
	 * For each role, every association row adds its target key to the in-memory node of its
	 * source. Rows whose source key was never converted are skipped. The loop then gives every
	 * node lacking the role an empty array or null.
	 */
	private void updateAssociationsData(Map<AssociationRoleModel, ResultList<Object[]>> associationKeys) throws Exception {

		int sourceClassKeyAttributeCount = classModel.getKeyAttributes().size();
		
		for(AssociationRoleModel roleModel: associationKeys.keySet()) {
			ResultList<Object[]> resultList = associationKeys.get(roleModel);
			String roleName = roleModel.getPropertyName();
			if (resultList != null) {
				List<ResultHeader> headers = resultList.getHeaders();
				ClassModel targetClassModel = roleModel.getTargetClassModel();
				int targetClassKeyAttributeCount = targetClassModel.getKeyAttributes().size();
				for (Object[] result: resultList) {
					Object[] sourceKeyValues = new Object[sourceClassKeyAttributeCount];
					Object[] targetKeyValues = new Object[targetClassKeyAttributeCount];
					for (int i = 0; i < headers.size(); i++) {
						if (i < targetClassKeyAttributeCount) {
							targetKeyValues[i] = result[i];
						} else {
							sourceKeyValues[i - targetClassKeyAttributeCount] = result[i];
						}
					}
					String sourceKey = ObjectUtils.toString(computeKeyValue(sourceKeyValues));
					ObjectNode jsonNode = jsonNodesByOid.get(sourceKey);
					if (jsonNode != null) {
						// A single target key takes its type from the first header; composite keys
						// are joined, so they are typed as STRING.
						XsdBaseType targetKeyType = targetClassKeyAttributeCount > 1 ? XsdBaseType.STRING 
								: XsdBaseType.getByWebMlType(headers.get(0).getType().typeName);
						Object value = computeKeyValue(targetKeyValues);
						// Many-valued roles append one value per association row, creating the
						// array on first use.
						if (Cardinality.MULTIPLE == roleModel.getMaxCard()) {
							if (!jsonNode.has(roleName)) {
								jsonNode.set(roleName, JsonNodeFactory.instance.arrayNode());
							}
							if (value != null) {
								JsonDocumentUtils.addValue(
										(ArrayNode) jsonNode.get(roleName), targetKeyType, value);
							}
							
						} else {
							if (value != null) {
								JsonDocumentUtils.setValue(jsonNode, roleName, targetKeyType, value);
							} else {
								jsonNode.set(roleName, JsonNodeFactory.instance.nullNode());
							}
						}
					}
				}
			}
			
			// Runs for each role in associationKeys, even when its result list is null, so every
			// row has each listed role.
			for (String nodeKey: jsonNodesByOid.keySet()) {
				ObjectNode currentNode = jsonNodesByOid.get(nodeKey);
				if (!currentNode.has(roleName)) {
					if (Cardinality.MULTIPLE == roleModel.getMaxCard()) {
						currentNode.set(roleName, JsonNodeFactory.instance.arrayNode());
					} else {
						currentNode.set(roleName, JsonNodeFactory.instance.nullNode());
					}
				}
			}
		}
	}

	/**
	 * Converts deleted keys to JSON using the single key attribute's type, or STRING for composite
	 * keys. The array is stored for write's deletedObjectIds field and returned.
	 */
	public ArrayNode setDeleteHistory(List<String> deletedKeys) throws Exception {
		ArrayNode result = JsonNodeFactory.instance.arrayNode();
		XsdBaseType type = classModel.getKeyAttributes().size() > 1 ? XsdBaseType.STRING :
			XsdBaseType.getByWebMlType(classModel.getKeyAttributes().get(0).getType().typeName);
		for (Object value : deletedKeys) {
			JsonDocumentUtils.addValue(result, type , value);
        }
		deleteHistory = result;
		return result;
	}

	public void setDeleteHistory(ArrayNode deleteHistory) throws Exception {
		this.deleteHistory = deleteHistory;
	}

	public void setTimestamp(String timestamp) {
		this.timestamp = timestamp;
	}
	
	public void setChecksum(Integer checksum) {
		this.checksum = checksum;
	}

	/**
	 * Each iterator value is typed by the first key attribute. The query must be non-null; an
	 * unknown count of -1 becomes the number of ids. The array is stored both in the container and
	 * in the field, which file mode writes directly.
	 */
	public void setAllObjectOids(ResultIterator<Object> resultIterator, ODataQuery oDataQuery) throws Exception {
		ArrayNode results = JsonNodeFactory.instance.arrayNode();
		while (resultIterator.hasNext()) {
			Object result = resultIterator.next();
			JsonDocumentUtils.setValue(results, "", XsdBaseType.getByWebMlType(classModel.getKeyAttributes().get(0).getType().typeName), result);
		}
		this.allObjectIds = results;
		if(oDataQuery.getTotalCount() == -1) {
			oDataQuery.setTotalCount(results.size());
		}
		this.containerObject.set(OBJECT_IDS_FIELD_NAME, results);
	}

	public void setAllObjectOids(ArrayNode allObjectIds, ODataQuery oDataQuery) throws Exception {
		this.allObjectIds = allObjectIds;
		if(oDataQuery.getTotalCount() == -1) {
			oDataQuery.setTotalCount(allObjectIds.size());
		}
		this.containerObject.set(OBJECT_IDS_FIELD_NAME, allObjectIds);
	}


	public ArrayNode getAllObjectOids() {
		return allObjectIds;
	}
	
	/**
	 * One value is returned unchanged, even if it is null or not a string. Several values are
	 * joined with '|', with nulls as empty text: [3, null, "A"] gives "3||A".
	 */
	private Object computeKeyValue(Object[] keyAttributeValues) {
		if (keyAttributeValues.length == 1) {
			return keyAttributeValues[0];
		} else {
			return Joiner.on('|').useForNull("").join(keyAttributeValues);
		}
	}

	/**
	 * In memory mode, metadata fields are put into containerObject, which is then written as one
	 * tree. In file mode, an object is streamed field by field, and the data array is copied from
	 * dataFile.
	 */
	public void write(OutputStream os, boolean useGzip, String secretKey) throws Exception {
		OutputStream out = null;
		if(useGzip) {
			out = new GZIPOutputStream(os);
		} else {
			out = os;
		}
		JsonFactory jsonFactory = new JsonFactory();
		JsonGenerator jsonGenerator = jsonFactory.createGenerator(out,JsonEncoding.UTF8); 
		jsonGenerator.setCodec(new ObjectMapper());
		try {
			if(!this.thresholdPassed) {
				if (this.deleteHistory != null) {
					this.containerObject.set(DELETED_OBJECT_IDS_FIELD_NAME, this.deleteHistory);
				}
				if (!StringUtils.isEmpty(this.timestamp)) {
					this.containerObject.put(TIMESTAMP_FIELD_NAME, this.timestamp);
				}
				if (this.sort != null) {
					this.containerObject.set(SORT_FIELD_NAME, this.sort);
				}
				if (this.filter != null) {
					this.containerObject.put(FILTER_FIELD_NAME, this.filter);
				}
				if (this.totalCount != null) {
					this.containerObject.put(TOTAL_COUNT_FIELD_NAME, this.totalCount);
				}
				if (this.page > -1) {
					this.containerObject.put(PAGE_FIELD_NAME, this.page);
				}
				if (this.pageSize > -1) {
					this.containerObject.put(PAGE_SIZE_FIELD_NAME, this.pageSize);
				}
				addChecksum(containerObject);
				// Blob fixing works on a deep copy, so containerObject keeps its raw blob nodes. A
				// data array is fixed element by element; otherwise the container is the single
				// row from setDetails.
				if(!classModel.getBlobAttributes().isEmpty()) {
					ObjectNode clonedContainer = containerObject.deepCopy();
					if (clonedContainer.get(DATA_FIELD_NAME) instanceof ArrayNode) {
						ArrayNode fixedData = JsonNodeFactory.instance.arrayNode();
						for (JsonNode node : clonedContainer.get(DATA_FIELD_NAME)) {
							ObjectNode clonedNode = (ObjectNode) node.deepCopy();
							fixBlobAttributes(clonedNode, secretKey);
							fixedData.add(clonedNode);
						}
						clonedContainer.set(DATA_FIELD_NAME, fixedData);
					} else {
						fixBlobAttributes(clonedContainer, secretKey);
					}
					jsonGenerator.writeTree(clonedContainer);
				} else {
					jsonGenerator.writeTree(this.containerObject);
				}
			} else {
				// In file mode the fields are written straight to the stream, because the data is
				// never loaded as one tree.
				jsonGenerator.writeStartObject();
				if (!StringUtils.isEmpty(this.timestamp)) {
					jsonGenerator.writeStringField(TIMESTAMP_FIELD_NAME, this.timestamp);
				}
				writeChecksum(jsonGenerator);
				if (this.page > -1) {
					jsonGenerator.writeNumberField(PAGE_FIELD_NAME, this.page);
				}
				if (this.pageSize > -1) {
					jsonGenerator.writeNumberField(PAGE_SIZE_FIELD_NAME, this.pageSize);
				}
				if (this.filter != null) {
					jsonGenerator.writeStringField(FILTER_FIELD_NAME, this.filter);
				}
				jsonGenerator.writeFieldName(SORT_FIELD_NAME);
				jsonGenerator.writeTree(this.sort);
				jsonGenerator.writeNumberField(TOTAL_COUNT_FIELD_NAME, this.totalCount);
				jsonGenerator.writeFieldName(DATA_FIELD_NAME);
				// Rows are copied one at a time from the temp file, with blobs fixed on the way.
				writeFileAsArrayValue(dataFile, jsonFactory, jsonGenerator, secretKey);
				jsonGenerator.writeFieldName(DELETED_OBJECT_IDS_FIELD_NAME);
				jsonGenerator.writeTree(this.deleteHistory);
				if (this.allObjectIds != null) {
					jsonGenerator.writeFieldName(OBJECT_IDS_FIELD_NAME);
					jsonGenerator.writeTree(this.allObjectIds);
				}
				jsonGenerator.writeEndObject();
			}
			jsonGenerator.flush();
		} finally {
			// finish writes the gzip trailer without closing the caller's stream.
			if (out != null && useGzip) {
				((GZIPOutputStream)out).finish();
			}
		}
	}

	/**
	 * Copies each top-level object of the file into the generator as array elements, fixing blobs
	 * when the class has any. Any failure is rethrown as RTXException naming the file, and errors
	 * while closing the parser are ignored.
	 */
	private void writeFileAsArrayValue(File file, JsonFactory jsonFactory, JsonGenerator jsonGenerator, String secretKey) throws RTXException {
		JsonParser jsonParser = null;
		try {
			jsonGenerator.writeStartArray();
			jsonParser = jsonFactory.createParser(file);
			JsonToken token = null;
			ObjectMapper mapper = new ObjectMapper();
			jsonParser.setCodec(mapper);
			while ((token = jsonParser.nextToken()) != null) {
				if(token.equals(JsonToken.START_OBJECT)) {
					ObjectNode node = jsonParser.readValueAsTree();
					if(!classModel.getBlobAttributes().isEmpty()) {
						fixBlobAttributes(node, secretKey);
					}
					jsonGenerator.writeTree(node);
				}
			}
			jsonGenerator.writeEndArray();
		} catch (Throwable t) {
			throw  new RTXException("Unable to serialize json temp file " + file, t);
		} finally {
			if (jsonParser != null) {
				try {
					jsonParser.close();
				} catch (Throwable t) {}
			}
		}
	}

	/**
	 * A blob property that is an object is replaced by a BlobIdentifier id string. That id is
	 * built from its "key" text, parsed as the class key, from its "value" text, parsed into a
	 * Blob, and from secretKey. Null or plain string values are left as they are.
	 */
	private void fixBlobAttributes(ObjectNode node, String secretKey) throws Exception {
		for (BlobAttributeModel blobAttribute : classModel.getBlobAttributes()) {
			JsonNode attrNode = node.get(blobAttribute.getPropertyName());
			if (attrNode instanceof ObjectNode) {
				ObjectNode blobNode = (ObjectNode) attrNode;
				ClassKey key = ClassKey.of(classModel).setFromString(blobNode.get("key").asText());
				Blob blob = BlobFactory.newBlob(blobNode.get("value").asText(), classModel.getDomainModel());
				BlobIdentifier blobId = BlobIdentifier.of(key, blobAttribute, blob, secretKey);
				node.put(blobAttribute.getPropertyName(), blobId.getId());
			}
		}
	}

	/**
	 * Values are typed by the attribute's type name, and nulls are skipped, so the array can be
	 * shorter than the input.
	 */
	public static ArrayNode toArrayNode(Object[] values, AttributeModel attribute) throws Exception {
		ArrayNode arrayToReturn = JsonNodeFactory.instance.arrayNode();
        XsdBaseType baseType = XsdBaseType.getByWebMlType(attribute.getType().typeName);
        for(Object value: values) {
			if(value != null) { 
				JsonDocumentUtils.addValue(arrayToReturn, baseType, value);
			}
		}
		return arrayToReturn;
	}

	public File getResultFile() {
		return dataFile;
	}

	/**
	 * A null query leaves every field unchanged; otherwise sort becomes an array, empty when the
	 * query has no sort.
	 */
	public void setQueryMetadata(ODataQuery oDataQuery) {
		if (oDataQuery == null)
			return;
		ArrayNode sortNode = JsonNodeFactory.instance.arrayNode();
		if (oDataQuery.getSort() != null) {
			for (String sort : oDataQuery.getSort()) {
				sortNode.add(sort);
			}
		}
		this.sort = sortNode;
		this.filter = oDataQuery.getFilter();
		this.page = oDataQuery.getPage();
		this.pageSize = oDataQuery.getPageSize();
		this.totalCount = oDataQuery.getTotalCount();
	}

	public boolean isThresholdPassed() {
		return thresholdPassed;
	}

	public ObjectNode getContainerObject() {
		return containerObject;
	}

	/**
	 * Only the exact string "empty" marks a blob as cleared; other values leave the row unchanged.
	 */
	private void setBlobForUpdate(Map<Object, Object> row, ObjectNode json, ClassModel classModel) throws Exception {
		for (BlobAttributeModel blobAttribute : classModel.getBlobAttributes()) {
			String blobValue = (String)JsonDocumentUtils.getValue(json, blobAttribute.getPropertyName(), XsdBaseType.STRING);
			if ("empty".equals(blobValue)) {
				row.put(blobAttribute.getId(), EmptyBlob.INSTANCE);
			}
		}
	}
	
	/**
	 * Memory mode variant: adds the checksum field only when a checksum was set.
	 */
	private void addChecksum(ObjectNode node) {
		if (this.checksum != null) {
			node.put(OBJECT_IDS_CHECKSUM_FIELD_NAME, this.checksum);
		}
	}
	
	/**
	 * Streaming variant used by the file branch of write.
	 */
	private void writeChecksum(JsonGenerator jsonGenerator) throws Exception {
		if (this.checksum != null) {
			jsonGenerator.writeNumberField(OBJECT_IDS_CHECKSUM_FIELD_NAME, this.checksum);
		}
	}

}
