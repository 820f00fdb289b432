package com.cyderex.web.mvc.controllers.data;

import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.base.Charsets;
import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.hash.HashCode;
import com.google.common.hash.HashFunction;
import com.google.common.hash.Hashing;
import com.cyderex.commons.base.Strings2;
import com.cyderex.data.blob.Blob;
import com.cyderex.data.blob.EmptyBlob;
import com.cyderex.data.model.BlobAttributeModel;
import com.cyderex.data.query.ClassKey;
import com.cyderex.rtx.security.AuthorizationTokens;
import com.cyderex.web.mvc.exceptions.WebSecurityException;

import java.io.UnsupportedEncodingException;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.StringUtils;

/**
 * A class making possible to map identifiers onto {@link Blob}.
 */
public final class BlobIdentifier {

	/**
	 * An identifier related to a null BLOB.
	 */
	public static final BlobIdentifier NULL_INSTANCE = new BlobIdentifier(
			null, null, null, null);

	/**
	 * A string used to identify BLOBs passed as empty for update
	 * operations.
	 */
	public static final String EMPTY_BLOB_FOR_UPDATE = "empty";

	/**
	 * A string used to compute the BLOB checksum when BLOBs values are null.
	 */
	private static final String NULL_CHECKSUM = "NULL";

	/**
	 * A cache used to store BLOBs check-sums.
	 * 
	 */
	private static final LoadingCache<Blob, String> BLOB_CHECKSUM_CACHE = CacheBuilder
			.newBuilder().maximumSize(5000)
			.expireAfterWrite(60, TimeUnit.MINUTES)
			.build(new CacheLoader<Blob, String>() {

				public String load(Blob blob) throws Exception {
					// Guava loading caches do not accept null from a loader, so a missing checksum
					// has to be cached as a non-null string.
					return Strings2.defaultIfEmpty(blob.getChecksum(), "");
				};
			});

	/**
	 * A cache used to store BLOBs.
	 * 
	 */
	private static final LoadingCache<String, Blob> BLOBS_CACHE = CacheBuilder
			.newBuilder().maximumSize(5000)
			.expireAfterWrite(60, TimeUnit.MINUTES)
			.build(new CacheLoader<String, Blob>() {

				public Blob load(String blobId) throws Exception {
					// Lookups never load anything: only BLOBs stored by of(Blob) can be found. A
					// miss throws, and getBlob(String) turns that into null.
					throw new IllegalArgumentException("No BLOB is cached with the id " + blobId);
				};
			});

	/**
	 * The character set used by identifier.
	 * 
	 */
	private static final String CHAR_SET = "UTF-8";

	/**
	 * The identifier tokens seprator.
	 * 
	 */
	private static final String SEP = "_$_";

	/**
	 * Converts specified {@code Blob} into a JSONObject containing key,
	 * attribute and value information.
	 * 
	 * @param classKey
	 *            a class key
	 * @param attribute
	 *            a BLOB attribute
	 * @param blob
	 *            a BLOB value
	 * @return a JSONObject
	 */
	public static ObjectNode getCacheableId(ClassKey classKey,
			BlobAttributeModel attribute, Blob blob) {
		// The value entry is the BLOB's toString(), not its content.
		ObjectNode blobId = JsonNodeFactory.instance.objectNode();
		blobId.put("key", classKey.getStringValue());
		blobId.put("attribute", attribute.getId());		
		blobId.put("value", blob.toString());
		return blobId;
	}

	/**
	 * Creates a {@link BlobIdentifier} with a random identifier for the
	 * specified {@code Blob} and stores the {@code Blob} in the cache.
	 * 
	 * @param blob
	 *            the actual {@code Blob}
	 * @return a {@link BlobIdentifier}
	 * @throws Exception
	 *             when an error occurs
	 */
	public static BlobIdentifier of(Blob blob)
			throws Exception {
		BlobIdentifier identifier = new BlobIdentifier(
				AuthorizationTokens.computeSecretKey(), blob);
		// The BLOB can be fetched with getBlob(String) until it is evicted. That happens after 60
		// minutes or when the 5000-entry bound is exceeded.
		BLOBS_CACHE.put(identifier.getId(), blob);
		return identifier;
	}

	/**
	 * An entry point to create instances of {@link BlobIdentifier}.
	 * 
	 * @param key
	 *            the class key of the requested {@code Blob}
	 * @param attribute
	 *            the {@code Blob} attribute model
	 * @param blob
	 *            the actual {@code Blob}
	 * @param secretKey
	 *            the user secret-key
	 * @return a {@link BlobIdentifier}
	 * @throws Exception
	 *             when an error occurs
	 */
	public static BlobIdentifier of(ClassKey key,
			BlobAttributeModel attribute, Blob blob, String secretKey)
			throws Exception {
		// A null BLOB returns the shared null identifier before the key or attribute is validated.
		if (blob == null) {
			return NULL_INSTANCE;
		}
		if (!ClassKey.isValid(key)) {
			throw new IllegalArgumentException("Invalid key " + key);
		}
		StringBuilder sb = new StringBuilder();
		// The clear id is laid out as attributeId, key, checksum and hash, joined by SEP.
		// of(String, ClassDataFetcher) reads the tokens back in exactly this order, so no token
		// may contain SEP.
		sb.append(attribute.getId())
				.append(SEP)
				.append(key.getStringValue());
		// The shared EmptyBlob gets the fixed NULL checksum instead of a cached one.
		if( blob != null && EmptyBlob.INSTANCE != blob) {
			sb.append(SEP).append(BLOB_CHECKSUM_CACHE.get(blob));
		} else {
			sb.append(SEP).append(NULL_CHECKSUM);
		}
		String secureHash = computeSecureHash(secretKey,sb.toString());
		sb.append(SEP).append(secureHash);
		// The id is URL-safe Base64 of the clear text, which keeps SEP characters out of request
		// paths.
		return new BlobIdentifier(encode(sb.toString()), key, attribute, blob);
	}

	/**
	 * An static entry point to create instances of {@link BlobIdentifier}.
	 * 
	 * @param id
	 *            the {@link BlobIdentifier} identifier
	 * @param fetcher
	 *            a class data fetcher
	 * @return a {@link BlobIdentifier}
	 * @throws Exception
	 *             when an error occurs
	 */
	public static BlobIdentifier of(String id, ClassDataFetcher fetcher) throws Exception {
		// A blank id maps to the null identifier instead of failing.
		if (StringUtils.isBlank(id)) {
			return NULL_INSTANCE;
		}
		String clearBlobId = decode(id);
		Iterator<String> tokenIterator = Splitter.on(SEP).split(
				clearBlobId).iterator();
		
		String blobAttributeId = tokenIterator.hasNext() ? tokenIterator.next() : null;
		
		BlobAttributeModel attribute = (BlobAttributeModel) fetcher
				.getDomainModel().getAttributeModel(blobAttributeId);
		if (attribute == null) {
			throw new IllegalArgumentException("Invalid BLOB identifier "
					+ id);
		}
		
		// The key is parsed against the attribute's parent class, so the attribute token must be
		// resolved first.
		final ClassKey key = tokenIterator.hasNext() ? ClassKey.of(
				attribute.getParentClass()).setFromString(
				tokenIterator.next()) : null;
		if (key == null || !ClassKey.isValid(key)) {
			throw new IllegalArgumentException("Invalid BLOB identifier "
					+ id);
		}

		String checksum = tokenIterator.hasNext() ? tokenIterator.next() : null;
		if( checksum == null ) {
			throw new IllegalArgumentException("Invalid BLOB identifier "
					+ id);
		}
		
		String secureHash = tokenIterator.hasNext() ? tokenIterator.next() : null;
		if( secureHash == null ) {
			throw new IllegalArgumentException("Invalid BLOB identifier "
					+ id);
		}
		// This uses the current user's secret key, so an id issued for another user fails with
		// 403.
		String computedSecureHash = computeSecureHash(fetcher.getUserSecretKey(), attribute.getId(), key.getStringValue(), checksum);
		if( !computedSecureHash.equals(secureHash)) {
			throw new WebSecurityException("Invalid secret key").statusCode(403);
		}

		Object[] keyAndBlob = fetcher.getAttributeValues(
				attribute.getParentClass(), key, blobAttributeId);
		Blob blob = null;
		// The fetched row holds the key values followed by the BLOB. For a two-value key the BLOB
		// is at index 2, so the row needs at least 3 entries.
		if (keyAndBlob.length <= key.size()) {
			throw new IllegalArgumentException("Invalid BLOB identifier "
					+ id);
		}
		Object blobObj = keyAndBlob[key.size()];
		// A null value is accepted and gives an identifier whose BLOB is null.
		if (!(blobObj instanceof Blob) && blobObj != null) {
			throw new IllegalArgumentException("Invalid BLOB identifier "
					+ id);
		}
		blob = (Blob) blobObj;
		// The caller's encoded id is kept as given and not re-encoded.
		return new BlobIdentifier(id, key, attribute, blob);
	}

	/**
	 * Builds an instance of {@link BlobIdentifier}.
	 */
	private BlobIdentifier(String id, ClassKey key,
			BlobAttributeModel attribute, Blob blob) {
		this.id = id;
		this.key = key;
		this.attribute = attribute;
		this.blob = blob;
	}

	/**
	 * Builds an instance of {@link BlobIdentifier} without key and attribute.
	 */
	private BlobIdentifier(String id, Blob blob) {
		this.id = id;
		this.blob = blob;
		// Random ids from of(Blob) carry no key or attribute, so both getters return null for
		// them.
		this.key = null;
		this.attribute = null;
	}

	/**
	 * The BLOB identifier.
	 */
	private final String id;

	/**
	 * The BLOB key.
	 */
	private final ClassKey key;

	/**
	 * The BLOB attribute model.
	 */
	private final BlobAttributeModel attribute;

	/**
	 * The BLOB.
	 */
	private final Blob blob;

	/**
	 * Returns the BLOB identifier.
	 * 
	 * @return the identifier
	 */
	public String getId() {
		return id;
	}

	/**
	 * Returns the BLOB.
	 * 
	 * @return the {@link Blob} BLOB
	 */
	public Blob getBlob() {
		return blob;
	}

	/**
	 * Retrieves a BLOB giving an identifier.
	 */
	public static Blob getBlob(String blobId) {
		try {
			return BLOBS_CACHE.get(blobId);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Returns the BLOB key.
	 * 
	 * @return the key
	 */
	public ClassKey getKey() {
		return key;
	}

	/**
	 * Returns the BLOB attribute model.
	 * 
	 * @return the attribute
	 */
	public BlobAttributeModel getAttribute() {
		return attribute;
	}

	/**
	 * Encodes the specified {@code clearId}.
	 * 
	 * @param clearId
	 *            the id to be encoded
	 * @return an encoded id
	 * @throws UnsupportedEncodingException
	 *             if {@code charset} is invalid
	 */
	private static String encode(String clearId)
			throws UnsupportedEncodingException {
		// This produces URL-safe Base64 without padding.
		return Base64.encodeBase64URLSafeString(clearId.getBytes(CHAR_SET));
	}

	/**
	 * Decodes the specified {@code encodedId}.
	 * 
	 * @param encodedId
	 *            an encoded id
	 * @return the decoded id
	 * 
	 * @throws UnsupportedEncodingException
	 *             if {@code charset} is invalid
	 */
	private static String decode(String encodedId)
			throws UnsupportedEncodingException {
		return new String(Base64.decodeBase64(encodedId.getBytes(CHAR_SET)),
				CHAR_SET);
	}

	/**
	 * Calculate a secure hash to be stored along with the {@link Blob} id.
	 * 
	 * @param secretKey
	 *            the users secret key
	 * @param blobData
	 *            blob data
	 * @return the secure hash
	 */
	private static String computeSecureHash(String secretKey, String ... blobData) {
		// For data "a","b","c" and key "k", the MD5 input is "a_$_b_$_c_$_k". The result is a
		// 32-character lowercase hex string.
		StringBuilder sb = new StringBuilder(Joiner.on(SEP).join(blobData));
		sb.append(SEP).append(secretKey);
		HashFunction hf = Hashing.md5();
		HashCode hash = hf.newHasher().putString(sb.toString(),
				Charsets.UTF_8).hash();
		return hash.toString();
	}
}
