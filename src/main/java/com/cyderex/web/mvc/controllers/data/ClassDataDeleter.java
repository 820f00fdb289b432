package com.cyderex.web.mvc.controllers.data;

import com.cyderex.data.model.ClassModel;
import com.cyderex.data.query.ClassKey;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.context.NavigationContext;
import com.cyderex.xsd.XsdBaseType;
import com.cyderex.xsd.XsdBaseTypeConverters;

/**
 * A class-data deleter.
 */
public class ClassDataDeleter extends ClassDataFetcher {

	/**
	 * Creates an instance of {@link ClassDataDeleter}
	 * 
	 * @param classModel
	 *            the class model
	 * @param context
	 *            the navigation context
	 * @param rtx
	 *            the RTX manager
	 * @throws Exception
	 *             if an error occurs
	 */
	public ClassDataDeleter(ClassModel classModel, NavigationContext context,
			RTXManager rtx) throws Exception {
		super(classModel, null, context, rtx);
	}

	/**
	 * Deletes the object related to the specified {@code objectId}.
	 * 
	 * @param objectId
	 *            the object identifier
	 * @return 1 if the operation was done; 0 otherwise
	 * @throws RTXException
	 *             if an error occurs
	 */
	public int delete(String objectId) throws Exception {
		try {
			// Only the first key attribute is used, with objectId converted to its type. Objects
			// must therefore be addressable by that single value.
			ClassKey classKey = ClassKey.of(classModel).add(
					XsdBaseTypeConverters.toJavaValue(XsdBaseType
							.getByName(classModel
									.getKeyAttributes().get(0).getType().typeName),
							objectId));
			return getDataSourceSession(classModel).createPersister(classModel,
					createPersisterHandler(context)).delete(classKey);
		} catch (Throwable t) {
			throw new RTXException("Unable to delete class-object for "
					+ classModel.getNameAndId() + " with ID=" + objectId, t);
		}
	}
}
