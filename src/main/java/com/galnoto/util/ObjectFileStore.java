/*
 * Persists single objects with Java serialization, either under the app's external files directory
 * or in its private internal storage, each in a file named by the caller. Passing a null object
 * deletes that file instead of writing. The save methods serialize, sync the descriptor to storage
 * and close, while the load methods deserialize and return null when the file is missing or
 * reading fails. saveEncrypted and loadDecrypted XOR the serialized bytes with a repeating key,
 * and because XOR undoes itself the same key must be given to both; copyObject duplicates an
 * internal entry by reading and rewriting it.
 */
package com.galnoto.util;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class ObjectFileStore {
    /**
     * Returns false only when opening or writing fails; a null object deletes the file and counts
     * as success whatever delete reports.
     */
    public static boolean saveExternal(Context context, Object obj, String name) {
        File file;
        FileOutputStream fileOut;
        ObjectOutputStream objectOut = null;
        if (obj == null) {
            new File(context.getExternalFilesDir(null), name).delete();
            return true;
        }
        try {
            file = new File(context.getExternalFilesDir(null), name);
            fileOut = new FileOutputStream(file);
            try {
                objectOut = new ObjectOutputStream(fileOut);
                objectOut.writeObject(obj);
                // sync blocks until the written bytes reach the storage device, so they are on
                // disk before the method reports success.
                fileOut.getFD().sync();
            } catch (IOException i) {
                i.printStackTrace();
                return false;
            } finally {
                // Closing the object stream also closes the file stream beneath it, so one close
                // is enough; the file stream is closed directly only when the object stream was
                // never created.
                if(objectOut != null)
                    try {
                        objectOut.close();
                    } catch (IOException ignored) {}
                else
                    try {
                        fileOut.close();
                    } catch (IOException ignored) {}
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Returns null for a missing file and also when the data cannot be read or its class cannot be
     * loaded, so callers cannot tell these cases apart.
     */
    public static Object loadExternal(Context context, String name) {
        File file;
        FileInputStream fileIn;
        ObjectInputStream objectIn = null;
        Object obj = null;
        try {
            file = new File(context.getExternalFilesDir(null), name);
            fileIn = new FileInputStream(file);
            try {
                objectIn = new ObjectInputStream(fileIn);
                obj = objectIn.readObject();
            } catch (ClassNotFoundException c) {
                c.printStackTrace();
            } catch (IOException i) {
                i.printStackTrace();
            } finally {
                if (objectIn != null)
                    try {
                        objectIn.close();
                    } catch (IOException ignored) {
                    }
                else
                    try {
                        fileIn.close();
                    } catch (IOException ignored) {
                    }
            }
        } catch (FileNotFoundException fnfe) {
            return null;
        }
        return obj;
    }

    /**
     * Failures are only printed, so callers get no signal that the write did not happen.
     */
    public static void saveInternal(Context context, Object obj, String name) {
        FileOutputStream fileOut = null;
        ObjectOutputStream objectOut = null;
        if (obj == null) {
            context.deleteFile(name);
            return;
        }
        try {
            fileOut = context.openFileOutput(name, Context.MODE_PRIVATE);
            objectOut = new ObjectOutputStream(fileOut);
            objectOut.writeObject(obj);
            fileOut.getFD().sync();
        } catch (IOException i) {
            i.printStackTrace();
        } finally {
            if (objectOut != null)
                try {
                    objectOut.close();
                } catch (IOException ignored) {}
            else if (fileOut != null)
                try {
                    fileOut.close();
                } catch (IOException ignored) {}
        }
    }

    /**
     * Serializes into memory first and opens the file only afterwards, so an object that fails to
     * serialize leaves the existing file as it was.
     */
    public static void saveEncrypted(Context context, Object obj, String name, String key) {
        ByteArrayOutputStream byteArrayOutputStream = null;
        FileOutputStream fileOut = null;
        ObjectOutputStream objectOut = null;
        if (obj == null) {
            context.deleteFile(name);
            return;
        }
        try {
            byteArrayOutputStream = new ByteArrayOutputStream();
            objectOut = new ObjectOutputStream(byteArrayOutputStream);
            objectOut.writeObject(obj);
            byte[] bytes = byteArrayOutputStream.toByteArray();
            // XOR the serialized bytes with the repeating key
            if(key != null && key.length() > 0) {
                byte[] keyBytes = key.getBytes();
                int keyIdx = 0;
                for (int i = 0; i < bytes.length; i++) {
                    bytes[i] ^= keyBytes[keyIdx++];
                    if (keyIdx >= keyBytes.length)
                        keyIdx = 0;
                }
            }
            fileOut = context.openFileOutput(name, Context.MODE_PRIVATE);
            fileOut.write(bytes);
            fileOut.getFD().sync();

        } catch (Exception i) {
            i.printStackTrace();
        } finally {
            if (objectOut != null)
                try {
                    objectOut.close();
                } catch (Exception ignored) {}
            if (fileOut != null)
                try {
                    fileOut.close();
                } catch (Exception ignored) {}
			if (byteArrayOutputStream != null)
				try {
					byteArrayOutputStream.close();
				} catch (Exception ignored) {}
        }
    }

    /**
     * Deserializes the source and serializes it again rather than copying bytes, so the stored
     * class must be loadable; a missing source file does nothing.
     */
    public static void copyObject(Context context, String srcName, String destName) {
        FileInputStream fileIn = null;
        ObjectInputStream objectIn = null;
        try {
            fileIn = context.getApplicationContext().openFileInput(srcName);
            objectIn = new ObjectInputStream(fileIn);
            Object obj = objectIn.readObject();
            FileOutputStream fileOut = context.openFileOutput(destName, Context.MODE_PRIVATE);
            try {
                ObjectOutputStream objectOut = new ObjectOutputStream(fileOut);
                objectOut.writeObject(obj);
                objectOut.flush();
                fileOut.getFD().sync();
            } finally {
                fileOut.close();
            }
        } catch (FileNotFoundException fnfe) {
            // nothing to copy
        } catch (IOException i) {
            i.printStackTrace();
        } catch (ClassNotFoundException c) {
            c.printStackTrace();
        } finally {
            if (objectIn != null)
                try {
                    objectIn.close();
                } catch (IOException ignored) {
                }
            else if (fileIn != null)
                try {
                    fileIn.close();
                } catch (IOException ignored) {
                }
        }
    }

    /**
     * Returns null when the file is missing, cannot be read or holds a class that cannot be
     * loaded.
     */
    public static Object loadInternal(Context context, String name) {
        FileInputStream fileIn = null;
        ObjectInputStream objectIn = null;
        Object obj = null;
        try {
            fileIn = context.getApplicationContext().openFileInput(name);
            objectIn = new ObjectInputStream(fileIn);
            obj = objectIn.readObject();
        } catch (FileNotFoundException fnfe) {
            // no stored object
        } catch (IOException i) {
            i.printStackTrace();
        } catch (ClassNotFoundException c) {
            c.printStackTrace();
        } finally {
            if(objectIn != null)
                try {
                    objectIn.close();
                } catch (IOException ignored) {
                }
            else if(fileIn != null)
                try {
                    fileIn.close();
                } catch (IOException ignored) {
                }
        }
        return obj;
    }

    public static Object loadDecrypted(Context context, String name, String key) {
        FileInputStream fileIn = null;
        ByteArrayInputStream byteArrayInputStream = null;
        ByteArrayOutputStream byteArrayOutputStream = null;
        ObjectInputStream objectIn = null;
        Object obj = null;
        try {
            fileIn = context.getApplicationContext().openFileInput(name);
            byteArrayOutputStream = new ByteArrayOutputStream();
            byte[] data = new byte[1024];

            int count;
            // read returns -1 at end of file, which ends the loop; each chunk of up to 1024 bytes
            // is appended to the in-memory buffer.
            while ((count = fileIn.read(data)) > 0)
                byteArrayOutputStream.write(data, 0, count);

            byte[] bytes = byteArrayOutputStream.toByteArray();

            // undo the XOR with the repeating key
            if(key != null && key.length() > 0) {
                byte[] keyBytes = key.getBytes();
                int keyIdx = 0;
                for (int i = 0; i < bytes.length; i++) {
                    bytes[i] ^= keyBytes[keyIdx++];
                    if (keyIdx >= keyBytes.length)
                        keyIdx = 0;
                }
            }

            byteArrayInputStream = new ByteArrayInputStream(bytes);
            objectIn = new ObjectInputStream(byteArrayInputStream);
            obj = objectIn.readObject();
        } catch (FileNotFoundException fnfe) {
            // no stored object
        } catch (IOException i) {
            i.printStackTrace();
        } catch (ClassNotFoundException c) {
            c.printStackTrace();
        } finally {
            // Unlike the other loaders, each stream is closed on its own here, because the object
            // stream wraps the in-memory buffer rather than the file.
            if(objectIn != null)
                try {
                    objectIn.close();
                } catch (IOException ignored) {
                }
			if(fileIn != null)
				try {
					fileIn.close();
				} catch (Exception ignored) {
				}
			if(byteArrayInputStream != null)
				try {
					byteArrayInputStream.close();
				} catch (Exception ignored) {
				}
			if(byteArrayOutputStream != null)
				try {
					byteArrayOutputStream.close();
				} catch (Exception ignored) {
				}
        }
        return obj;
    }
}
