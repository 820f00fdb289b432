package com.cyderex.rtx.xsd;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.core.AbstractService;

import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * The built-in XSD service (id "_xsd"): the schemas of the module, the files under
 * WEB-INF/schemas, read once each when first asked for.
 */
public class XsdService extends AbstractService {

    private static final String ID = "_xsd";
    private static final String SCHEMAS_PATH = "WEB-INF/schemas";

    /**
     * Keyed by normalized path. Two first calls at once may each read the file; the later put
     * replaces the earlier provider.
     */
    private final Map<String, XsdProvider> providers = new ConcurrentHashMap<String, XsdProvider>();

    /**
     * Constructor of the built-in service.
     * @param id the service id
     * @param rtx the runtime manager
     * @param descr the descriptor, null for the built-in service
     */
    public XsdService(String id, RTXManager rtx, Element descr) {
        super(id, rtx, descr);
    }

    /**
     * Returns the XSD service of a module.
     * @param rtx the runtime manager
     * @return the service
     * @throws RTXException if it cannot be created
     */
    public static XsdService get(RTXManager rtx) throws RTXException {
        return (XsdService) rtx.getService(ID, XsdService.class);
    }

    /**
     * Returns a schema of the module.
     * @param id the path of the schema under WEB-INF/schemas
     * @return the schema, or null when the module has no such file
     * @throws RTXException if the file cannot be read or is not a well-formed document
     */
    public XsdProvider getXsdProviderById(String id) throws RTXException {
        // "a/./b.xsd" and "a/b.xsd" share one entry; null when ".." climbs above WEB-INF/schemas.
        String path = FilenameUtils.normalize(id, true);
        // Paths with a prefix ("/x.xsd", "C:x.xsd") are rejected like missing files.
        if (path == null || FilenameUtils.getPrefixLength(path) != 0) {
            return null;
        }
        XsdProvider provider = providers.get(path);
        if (provider == null) {
            InputStream input = null;
            try {
                input = getManager().getAppResource(SCHEMAS_PATH, path);
                if (input == null) {
                    // Missing files are not cached, so a file added later is found.
                    return null;
                }
                provider = new DocumentBasedXsdProvider(path, new SAXReader().read(input), getManager());
            } catch (Exception e) {
                // Failures are not cached either; the next call reads the file again.
                throw new RTXException("Unable to read the schema " + path, e);
            } finally {
                // Runs on every path, including the early return and failures.
                IOUtils.closeQuietly(input);
            }
            providers.put(path, provider);
        }
        return provider;
    }
}
