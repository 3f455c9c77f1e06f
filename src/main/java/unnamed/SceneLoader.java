package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Loader;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Object3D;
import javax.microedition.m3g.World;

/**
 * SceneLoader loads 3D scene data one key per step and keeps the loaded
 * objects in a table keyed by entry id.
 */
public final class SceneLoader extends LoaderBase {
	 
	
	private static String modelName = "M_3D";

	/**
	 * Counter for ids handed to groups whose user id is 1; it is static, so it keeps climbing
	 * across every SceneLoader instance and load.
	 */
	private static int nextUserId = 0xFFFF;

	private long[] keys;
	private long currentKey = -1;
	private int keyIndex;
	private static String resourceDir = "/res/";

	private static String sceneExtension = ".spg";
	private static String binExtension = ".bin";
	private InputStream resourceStream;
	private int readOffset = 0;

	private DataInputStream dataStream;
	private static byte[] scratchBuffer;
	private static StringBuffer pathBuffer;

	/**
	 * fullyLoaded indicates if the full scene data set has been read into
	 * fileData
	 */
	private boolean fullyLoaded;
	/**
	 * Null means entries are read straight from the resource stream per key; otherwise loadChunk()
	 * fills this buffer and readEntry() parses from it once fullyLoaded is set.
	 */
	private byte[] fileData; // null for lazy read
	private Task[] loaders;
	private Hashtable objects;
	private LookupKey lookupKey;
	private int retryCount;

	/**
	 * load() - sets up buffers, loader tasks and the object table
	 */
	public final int load(int bufferLength, int initialTableCapacity,
			int scratchBufferLength, String sceneName) {
		return initialize(bufferLength, initialTableCapacity,
				scratchBufferLength, sceneName);
	}

	/**
	 * A bufferLength of zero or less leaves fileData null, so every entry is read through a fresh
	 * stream on each step. Loader slots 2 and 3 are left empty, so a task key with index 2 or 3
	 * would reach runLoader() with a null task.
	 */
	private int initialize(int bufferLength, int initialTableCapacity,
			int scratchBufferLength, String sceneName) {
		modelName = sceneName;
		if (bufferLength > 0) {
			fileData = new byte[bufferLength];
		} else {
			fileData = null;
		}

		loaders = new Task[4];
		setLoader(1, new ResumeTask());
		setLoader(0, new PauseTask());
		// pathBuffer always starts with resourceDir; readEntry() appends a file name after it and
		// then cuts back to this prefix.
		pathBuffer = new StringBuffer(128);
		pathBuffer.insert(0, resourceDir);

		objects = new Hashtable(initialTableCapacity);
		lookupKey = new LookupKey(0);
		scratchBuffer = new byte[scratchBufferLength];
		state = 2;
		this.retryCount = 3;
		return 0;
	}

	/**
	 * release() - clears references for GC
	 */
	public final int release() {
		for (int i = 0; i < loaders.length; i++) {
			loaders[i] = null;
		}
		loaders = null;
		texts = null;
		objects = null;
		lookupKey = null;
		pathBuffer = null;
		fileData = null;
		return 0;
	}

	/**
	 * update() - runs one loading step while loading is in progress
	 */
	public final int update() {
		int result = 0;
		if (state == 6) {
			result = step();
		}
		return result;
	}

	/**
	 * assignUserId() - auto-assigns userIds in loaded scene data
	 */
	private static void assignUserId(Object3D element) {
		// Only a Group carrying user id 1 gets a new id; any other id, and any non-Group object,
		// is left as it is.
		if (element instanceof Group) {
			if (element.getUserID() == 1) {
				// assign unique id
				element.setUserID(nextUserId);
				nextUserId++;
			}
		}
	}

	/**
	 * getGroup() - returns the cached group stored under key
	 */
	private Group getGroup(long key) {
		// The shared lookupKey is changed for every lookup, so lookups are not reentrant and must
		// not run on more than one thread at a time.
		lookupKey.value = (int) key;
		return (Group) objects.get(lookupKey);
	}

	/**
	 * getGroupCopy() - returns a duplicate of the cached group, or null
	 */
	public final Group getGroupCopy(long key) {
		Object3D found = getGroup(key);
		if (found == null) {
			return null;
		}
		// The cached group stays untouched; callers get a duplicate, and that duplicate gets a
		// fresh id when its id is 1.
		Group copy = (Group) found.duplicate();
		assignUserId(copy);
		return copy;
	}

	/**
	 * startLoading() - begins processing the given keys
	 */
	public final int startLoading(long[] keys) {
		// Loading can start only from state 2, which initialize() sets and step() sets again after
		// the last key; state 0 and a run already in progress both give -1.
		if (state == 0) {
			return -1;
		}
		if (state != 2) {
			return -1;
		}
		ByteUtil.yieldCpu();
		this.keys = keys;
		keyIndex = 0;
		state = 6;
		return 0;
	}

	/**
	 * loadChunk() - reads the next chunk of the scene file into fileData
	 */
	public final void loadChunk() {
		if (fileData == null) {
			return;
		}
		try {
			if (resourceStream == null) {
				resourceStream = getClass().getResourceAsStream(
						new StringBuffer().append(resourceDir).append(
								SceneLoader.modelName).append(sceneExtension)
								.toString());
			}
			// Reads at most 64 KB per call, e.g. a 150 KB buffer fills in three calls of 64, 64
			// and 22 KB. The call that reads zero or -1 marks the data fully loaded and closes the
			// stream.
			int length = 64 * 1024;
			if (fileData.length - readOffset < length) {
				length = fileData.length - readOffset;
			}
			int read = resourceStream.read(fileData, readOffset, length);
			if (read == -1 || read == 0) {
				readOffset = fileData.length;
				resourceStream.close();
				fullyLoaded = true;
				return;
			}
			this.readOffset += read;
			// Stepping keyIndex back makes the key run again on the next step, so loading waits
			// until the whole file is in memory.
			keyIndex--; // repeat the same key to read next chunk
		} catch (Exception e) {
		}
	}

	/**
	 * step() - handles one key: loads its entry or runs its loader task
	 */
	private final int step() {

		// a reset request drops the previous entry and steps back one key
		if (BaseCanvas.resumePending) {
			// A reset undoes the previous data key: its cached object is removed and currentKey
			// goes back to the key before it. Nothing is undone when the current key is a loader
			// task.
			if (keyIndex > 0 && ((int) (keys[keyIndex] >> 32)) != -1) {
				keyIndex--;
				removeEntry(keys[keyIndex]);
				if (keyIndex > 0) {
					currentKey = keys[keyIndex - 1];
				} else {
					currentKey = -1;
				}
			}
			BaseCanvas.resumePending = false;
		}

		long key = keys[keyIndex];

		if (key == 0) {
			// ignore
		} else if (((int) (key >> 32)) == -1) { // task value stored in low int
			runLoader(currentKey, (int) key);
			currentKey = -1;
		} else {
			// retrieve scene data, caching it if not in cache
			if (!isCached(key)) {
				// At most four reads are tried (retryCount 3 down to below 0) before the step
				// fails with -1. keyIndex is not advanced then, so the next update() tries the
				// same key again.
				System.gc(); // try to get the memory back
				retryCount = 3;
				boolean retrieved = false;
				while (!retrieved) {
					readEntry(key);
					lookupKey.value = (int) key;
					Object got = objects.get(lookupKey);

					if (got != null) {
						retrieved = true;
						currentKey = key;
					} else {
						retryCount--;
						if (retryCount < 0) {
							return -1;
						}
						ByteUtil.yieldCpu();
					}
				}
			} else {
				currentKey = key;
			}
		}
		if (BaseCanvas.resumePending) {
			// A reset raised during this step drops the entry just loaded and steps back one.
			// Together with the increment below, the same key is loaded again on the next step.
			if (keyIndex < 0 || ((int) (keys[keyIndex] >> 32)) == -1) {
				// nothing to remove for loader entries
			} else {
				removeEntry(keys[keyIndex]);
				ByteUtil.yieldCpu();
				keyIndex--;
				if (keyIndex > 0) {
					currentKey = keys[keyIndex - 1];
				} else {
					currentKey = -1;
				}
			}
			BaseCanvas.resumePending = false;
		}

		keyIndex++;

		if (keyIndex == keys.length) {
			state = 2;
			ByteUtil.yieldCpu();
		}
		return 0;
	}

	/**
	 * runLoader() - runs the specified loader task
	 */
	private final void runLoader(long key, int loaderIndex) {
		Task task = loaders[loaderIndex];
		try {
			task.run();
		} catch (Exception ex) {
		}
	}

	/**
	 * readEntry() - reads entry with key; delegated from step()
	 * 
	 * @param key
	 *            fileOffset & entryId
	 */
	private final byte readEntry(long key) {
		byte recordType = -1;
		int offset = 0;
		try {
			if (fullyLoaded) {
				// Record header layout: 4-byte length, 4-byte entry id, 1-byte type, then the
				// record body.
				offset = (int) (key >> 32);
				int length = ByteUtil.readInt(fileData, offset);
				offset += 4;
				int entryId = ByteUtil.readInt(fileData, offset);
				offset += 4;
				recordType = fileData[offset];
				++offset;
				// clear flag bit 0x40
				if ((recordType & 0x40) == 0x40) {
					recordType &= ~0x40;
				}
				// test for path reference, otherwise read raw binary data
				if ((recordType & ~0x7f) == -128) {
					recordType &= 0x7f;
					// record size inside the referenced resource
					int size = ByteUtil.readInt(fileData, offset);
					offset += 4;
					int resourceDirLength = resourceDir.length();
					// read file name one character at a time
					for (int i = 0; i < length - 4; i++) {
						pathBuffer.append((char) fileData[offset++]);
					}
					try {
						loadFromResource(recordType, pathBuffer.toString(), size,
								entryId);
					} finally {
						pathBuffer.delete(resourceDirLength, 128
								- resourceDirLength);
					}
				} else {
					readRecordFromBuffer(recordType, offset, length, entryId);
				}
			} else {

				// A stream of its own, so loadChunk's resourceStream is left alone.
				InputStream resourceStream = getClass().getResourceAsStream(
						new StringBuffer().append(resourceDir).append(
								SceneLoader.modelName).append(sceneExtension)
								.toString());
				if (resourceStream != null) {
					try {
						dataStream = new DataInputStream(resourceStream);
						// Each key opens a new stream and skips to the record's offset, so no stream
						// state carries over from one entry to the next. skip may pass fewer bytes
						// than asked, so it is repeated until the offset or the stream's end.
						for (long left = key >> 32; left > 0 && dataStream.read() != -1; ) {
							left -= 1 + dataStream.skip(left - 1);
						}
						int length = dataStream.readInt();
						int entryId = dataStream.readInt();
						recordType = dataStream.readByte();
						readRecord(recordType, dataStream, length, entryId);
					} finally {
						resourceStream.close();
					}
				} else {
					ByteUtil.yieldCpu();
					// A missing scene resource returns -1; step() then finds nothing cached and
					// counts it as a failed retry.
					return -1;
				}
			}
		} catch (Exception ex) {
		}
		// Parse errors are swallowed; the caller finds out through the object table, not through
		// this return value.
		return recordType;
	}

	/**
	 * removeEntry() - removes the cached object for key
	 * 
	 * @param key
	 *            index into object cache
	 */
	private final int removeEntry(long key) {
		lookupKey.value = (int) key;
		if (objects.remove(lookupKey) == null) {
			return -1;
		}
		return 0;

	}

	/**
	 * isCached() - retrieves status of entry with key
	 * 
	 * @param key
	 *            cache index
	 */
	private final boolean isCached(long key) {
		lookupKey.value = (int) key;
		return objects.containsKey(lookupKey);
	}

	/**
	 * loadAppearance() - loads an M3G resource and stores the appearance of its
	 * first mesh
	 * 
	 * @param resourceName
	 *            M3G resource path
	 * @param key
	 *            key to lookup the loaded appearance
	 */
	private final int loadAppearance(String resourceName, int key) throws IOException {
		Object3D[] loaded = Loader.load(resourceName);
		Group compound = null;
		Mesh target = null;
		Appearance appearance = null;
		for (int i = 0; i < loaded.length; i++) {
			Object3D found = loaded[i].find(0);
			if (found == null) {
				loaded[i] = null;
				continue;
			}
			// The first object that holds a node with user id 0 is taken to be a World whose child
			// 0 is a Mesh. That mesh's first appearance is detached and cached. If none matches,
			// nothing is cached: the Hashtable refuses the null, and step() counts a failed try.
			compound = (World) loaded[i];
			loaded[i] = null;
			target = (Mesh) compound.getChild(0);
			appearance = target.getAppearance(0);
			target.setAppearance(0, null);
			break;
		}
		lookupKey.value = key;
		objects.put(lookupKey, appearance);
		return 0;
	}

	private final void loadFromResource(byte recordType, String resource,
			int size, int key) throws IOException {
		if (recordType == 12) {
			loadAppearance(resource, key);
		} else {

			resourceStream = getClass().getResourceAsStream(resource);
			if (resourceStream == null) {
				ByteUtil.yieldCpu();
			}
			// This runs even when the resource is missing, so a null stream fails below, and that
			// exception is swallowed by readEntry().
			dataStream = new DataInputStream(resourceStream);
			try {
				readRecord(recordType, dataStream, size, key);
			} finally {
				resourceStream.close();
			}
		}
	}

	/**
	 * readRecord() - handles parsing of the stream-based record types
	 */
	private final void readRecord(byte recordType, DataInputStream dataStream,
			int length, long key) throws IOException {
		switch (recordType) {
		case 1: // raw image
			readRawImage(dataStream, length, key);
			break;
		case 2:
		case 3:
		case 4:
		case 6:
		case 7:
			readPlaceholder(dataStream, length, key);
			break;
		case 5: // group
			readGroup(dataStream, length, key);
			break;
		case 8: // Image2D
			readImage2D(dataStream, length, key);
			break;
		case 9: // nested records
			readRecords(dataStream, length);
			break;
		case 10:
			break;
		case 11: // paletted image
			readPaletteImage(dataStream, length, key);
			break;
		case 12: // mesh appearance
			readAppearance(dataStream, length, key);
			break;
		}
	}

	/**
	 * readRecordFromBuffer() - handles parsing of records stored in fileData
	 * 
	 */
	private final void readRecordFromBuffer(byte recordType, int offset,
			int length, long key) throws Exception {
		switch (recordType) {
		case 1: // raw image
			readRawImageBuffer(offset, length, key);
			break;
		case 2:
		case 3:
		case 4:
		case 6:
		case 7:
			putPlaceholder(offset, length, key);
			break;
		case 5: // group
			readGroupBuffer(offset, key);
			break;
		case 8: // Image2D
			readImageBuffer(offset, length, key);
			break;
		case 9: // nested records
			readRecordsBuffer(offset, length);
			break;
		case 10:
			break;
		case 11: // paletted image
			readPaletteImageBuffer(offset, length, key);
			break;
		case 12: // mesh appearance
			readAppearanceBuffer(offset, key);
			break;
		}
	}

	/**
	 * readPaletteImage() - reads image with paletted
	 */
	private final int readPaletteImage(DataInputStream dataStream, int length,
			long key) throws IOException {
		int paletteLength = dataStream.readInt();
		// length counts the 4-byte palette size field; the image bytes are whatever is left after
		// the palette. Palette entries are 2-byte shorts, e.g. a 32-byte palette gives 16 colours.
		length -= 4;
		byte[] paletteData = new byte[paletteLength];
		dataStream.readFully(paletteData, 0, paletteLength);
		int imageLength = length - paletteLength;
		byte[] imageData = new byte[imageLength];
		dataStream.readFully(imageData, 0, imageLength);
		Image source = Image.createImage(imageData, 0, imageLength);
		short[] palette = new short[paletteData.length / 2];
		for (int i = 0; i < paletteData.length / 2; i++) {
			palette[i] = ByteUtil.readShort(paletteData, i * 2);
		}
		PaletteImage image = new PaletteImage();
		image.setData(source, palette);
		lookupKey.value = (int) key;
		objects.put(lookupKey, image);
		return 0;
	}

	/**
	 * readPaletteImageBuffer() - reads palette image from buffer
	 */
	private final int readPaletteImageBuffer(int offset, int length, long key)
			throws IOException {
		int paletteLength = ByteUtil.readInt(fileData, offset);
		length -= 4;
		offset += 4;
		short[] palette = new short[paletteLength / 2];
		for (int i = 0; i < paletteLength / 2; i++) {
			palette[i] = ByteUtil.readShort(fileData, offset);
			offset += 2;
		}
		int imageLength = length - paletteLength;
		Image source = Image
				.createImage(fileData, offset, imageLength);
		PaletteImage image = new PaletteImage();
		image.setData(source, palette);
		lookupKey.value = (int) key;
		objects.put(lookupKey, image);
		return 0;
	}

	/** readRecords() handles reading and calling readRecord() for a set */
	private final int readRecords(DataInputStream dataStream, int length)
			throws IOException {
		int total = 0;
		byte temp[] = new byte[4];
		// The first 4 bytes of a nested set are skipped. Each sub-record then uses a 9-byte header
		// (length, id, type) plus its body, and the loop stops once length bytes are used.
		dataStream.readFully(temp, 0, 4);
		total += 4;
		while (total < length) {
			int sectionLength = dataStream.readInt();
			int key = dataStream.readInt();
			byte recordType = dataStream.readByte();
			readRecord(recordType, dataStream, sectionLength, key);
			total += 9 + sectionLength;
		}
		return 0;
	}

	/**
	 * readRecordsBuffer() - handles reading and calling readRecordFromBuffer()
	 * for a set
	 * 
	 */
	private final int readRecordsBuffer(int offset, int length)
			throws Exception {
		// Mirrors readRecords() over fileData; offset must move forward by each body length
		// because the sub-readers do not return how far they read.
		int total = 4;
		offset += 4;
		while (total < length) {
			int sectionLength = ByteUtil.readInt(fileData, offset);
			offset += 4;
			int key = ByteUtil.readInt(fileData, offset);
			offset += 4;
			byte recordType = fileData[offset++];
			readRecordFromBuffer(recordType, offset, sectionLength, key);
			total += 9 + sectionLength;
			offset += sectionLength;
		}
		return 0;
	}

	/**
	 * readGroup() - calls the M3G loader for a Group object
	 */
	private final int readGroup(DataInputStream dataStream, int length,
			long key) throws IOException {
		byte[] data = new byte[length];
		dataStream.readFully(data, 0, length);
		Object3D[] loaded = Loader.load(data, 0);
		Object3D found = null;
		Group compound = null;
		for (int i = 0; i < loaded.length; i++) {
			// When a loaded root holds a node with user id 1, that node is detached from its
			// parent and cached; otherwise the first loaded object is cached whole.
			found = loaded[i].find(1);
			if (found != null) {
				compound = (Group) loaded[i];
				break;
			}
		}
		if (found == null) {
			found = loaded[0];
		} else {
			compound.removeChild((Node) found);
		}
		assignUserId(found);
		lookupKey.value = (int) key;
		objects.put(lookupKey, found);
		return 0;
	}

	/**
	 * readGroupBuffer() - call loader for m3g objects stored in buffer
	 */
	private final int readGroupBuffer(int offset, long key) throws IOException {
		Object3D[] loaded = Loader.load(fileData, offset);
		Group compound = null;
		Object3D found = null;
		for (int i = 0; i < loaded.length; i++) {
			found = loaded[i].find(1);

			if (found != null) {
				compound = (Group) loaded[i];
				break;
			}
		}
		if (found == null) {
			found = loaded[0];
		} else {
			compound.removeChild((Node) found);
		}
		assignUserId(found);

		lookupKey.value = (int) key;
		objects.put(lookupKey, found);
		for (int j = 0; j < loaded.length; j++) {
			loaded[j] = null;
		}
		return 0;
	}

	/**
	 * readPlaceholder() - skips the record data and stores a placeholder
	 */
	private final int readPlaceholder(DataInputStream dataStream, int length,
			long key) throws IOException {
		// The body is still read in full so the stream stays positioned after the record.
		byte[] data = new byte[length];
		dataStream.readFully(data, 0, length);
		lookupKey.value = (int) key;
		objects.put(lookupKey, new Placeholder());
		return 0;
	}

	/** putPlaceholder() - inserts lightweight object for unsupported features */
	private final int putPlaceholder(int offset, int length, long key)
			throws IOException {
		lookupKey.value = (int) key;
		objects.put(lookupKey, new Placeholder());
		return 0;
	}

	/**
	 * readAppearance() - reads the appearance of the first mesh in the data
	 */
	private final int readAppearance(DataInputStream dataStream, int length,
			long key) throws IOException {
		byte[] data = new byte[length];
		dataStream.readFully(data, 0, length);
		Object3D[] loaded = Loader.load(data, 0);
		Mesh target = null;
		Group compound = null;
		Object3D found = null;
		Appearance appearance = null;
		for (int i = 0; i < loaded.length; i++) {
			found = loaded[i].find(0);

			if (found != null) {
				compound = (World) loaded[i];
				target = (Mesh) compound.getChild(0);
				appearance = target.getAppearance(0);
				target.setAppearance(0, null);
				break;
			}
		}
		lookupKey.value = (int) key;
		objects.put(lookupKey, appearance);

		return 0;
	}

	private final int readImage2D(DataInputStream dataStream, int length,
			long key) throws IOException {
		Image2D object = null;
		byte[] data = new byte[length];
		dataStream.readFully(data, 0, length);
		object = (Image2D) Loader.load(data, 0)[0];
		lookupKey.value = (int) key;
		objects.put(lookupKey, object);
		return 0;
	}

	/**
	 * readImageBuffer() - reads image from buffer
	 */
	private final int readImageBuffer(int offset, int length, long key)
			throws IOException {
		try {
			Image image = Image.createImage(fileData, offset, length);
			Image2D object = new Image2D(Image2D.RGB, image);
			lookupKey.value = (int) key;
			objects.put(lookupKey, object);
		} catch (Exception ex) {
		}
		return 0;
	}

	/**
	 * readAppearanceBuffer() - demarshal appearance object
	 */
	private final int readAppearanceBuffer(int offset, long key)
			throws IOException {
		Object3D[] loaded = Loader.load(fileData, offset);
		Mesh target = null;
		Group compound = null;
		Object3D found = null;
		Appearance appearance = null;
		for (int i = 0; i < loaded.length; i++) {
			found = loaded[i].find(0);

			if (found == null) {
				loaded[i] = null;
				continue;
			}
			compound = (World) loaded[i];
			loaded[i] = null;
			target = (Mesh) compound.getChild(0);
			appearance = target.getAppearance(0);
			target.setAppearance(0, null);
			break;
		}

		lookupKey.value = (int) key;
		objects.put(lookupKey, appearance);
		return 0;

	}

	/**
	 * readRawImage() - demarshal image stored in specified length
	 * 
	 */
	private final int readRawImage(DataInputStream dataStream, int length,
			long key) throws IOException {
		// The image bytes get a buffer of their own: the loaded texts point into scratchBuffer.
		byte[] data = new byte[length];
		dataStream.readFully(data, 0, length);
		Image source = Image.createImage(data, 0, length);
		lookupKey.value = (int) key;
		objects.put(lookupKey, source);
		return 0;
	}

	/**
	 * readRawImageBuffer() - creates an image from bytes in fileData
	 * 
	 */
	private final int readRawImageBuffer(int offset, int length, long key)
			throws Exception {
		Image source = Image.createImage(fileData, offset, length);
		lookupKey.value = (int) key;
		objects.put(lookupKey, source);
		return 0;
	}

	public final void loadTexts() {
		String[] iso;
		byte[] versionMarker;
		iso = new String[] { "ru", "fr", "it", "de", "es", "nl", "pt" };

		texts = new ByteSequence[textCount];
		int length = 0;
		int k = 0;
		int index = languageCode;

		// languageCode indexes the iso table, so values 0 to 6 are valid. The text file must fit
		// in scratchBuffer.
		readResource(scratchBuffer, "cUItext_" + iso[index]
				+ SceneLoader.binExtension);

		try {
			for (int i = 0; i < textCount; i++) {
				// Each text is a 2-byte length followed by its bytes; every ByteSequence points
				// into scratchBuffer, so a later use of that buffer changes these texts.
				length = ByteUtil.readLength(scratchBuffer, k);
				k += 2;
				texts[i] = new ByteSequence(scratchBuffer, k, length);
				k += length;
			}
		} catch (Exception e) {
		}
		versionMarker = new byte[] { 0x23 };
		// Only the text at languageIndex gets its first '#' replaced with the version string.
		texts[languageIndex].replace(BaseCanvas.appVersion.getBytes(),
				versionMarker);
		ByteUtil.yieldCpu();
	}

	private final int readResource(byte[] target, String source) {
		int result = 0;
		try {
			InputStream stream = this.getClass().getResourceAsStream(
					resourceDir + source);
			int totalRead = 0;
			DataInputStream s = new DataInputStream(stream);
			try {
				// One read call may fill less than the whole resource, so reading goes on until
				// the target is full or the resource ends.
				int read;
				while (totalRead < target.length
						&& (read = s.read(target, totalRead, target.length - totalRead)) > 0) {
					totalRead += read;
				}
			} catch (Exception e) {
				result = -3;
			}

			s.close();
		} catch (Exception ex) {
			result = -4;
		}
		return result;
	}

	public static int textCount;
	public static ByteSequence[] texts;
	private int languageCode = GameWorld.languageIndex;
	public static int languageIndex;

	private void setLoader(int index, Task task) {
		loaders[index] = task;
	}

}
