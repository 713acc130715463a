/*
 * Reads a named-resource archive: the index file gives a count and, for each entry, a name, a byte
 * size and an offset, and entries maps each name to its position in the parallel names, sizes and
 * offsets arrays. getBytes takes bytes from the in-memory copy built by loadArchive once that has
 * succeeded; until then it opens the data file and skips to the entry's offset on each request.
 * openStream wraps getBytes for typed reads.
 */
package com.fs.game;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

/**
 * 资源包管理器，内部按文件名组织数据，便于通过文件名快速获取对应数据。
 */
public final class ResourcePack {

    /**
     * 索引表，用于将文件名映射为整型索引，便于通过名称快速访问资源。
     */
    Hashtable entries = null;

    /**
     * 每个资源在容器文件中的偏移（offset）。
     */
    private int[] offsets = null;
    /**
     * 每个资源的大小（字节）。
     */
    private int[] sizes = null;
    /**
     * 资源数量
     */
    private int count = 0;
    /**
     * 资源数据文件路径。
     */
    private String path = null;
    /**
     * 资源名称，便于查找
     */
    private String[] names = null;

    /**
     * 打开一个资源包：传入索引文件名和资源数据文件路径。
     *
     * @param indexFile 索引
     * @param p      路径
     */
    public ResourcePack(String indexFile, String p) {
        try {
            // entries is created before anything is read, so a failure leaves it empty or partly
            // filled and unknown names make getBytes return null.
            loadIndex(indexFile);

        } catch (Exception e) {
            e.printStackTrace();
        }

        path = p;
    }

    /**
     * 加载索引
     */
    private void loadIndex(String res) throws IOException {
        entries = new Hashtable();
        DataInputStream is = Globals.game.openResource(res);

        count = is.readShort();
        offsets = new int[count];
        sizes = new int[count];
        names = new String[count];
        String name;

        for (int i = 0; i < count; i++) {
            name = is.readUTF();
            // Sizes are unsigned 16-bit, so one entry holds at most 65535 bytes; offsets are full
            // ints.
            sizes[i] = is.readUnsignedShort();
            offsets[i] = is.readInt();
            // For a duplicate name the later put wins, so the name maps to the last index.
            entries.put(name, new Integer(i));
            names[i] = name;
        }

        is.close();
    }

    private boolean loaded = false;
    private byte[][] data = null;

    /**
     * 加载所有资源到内存，增加效率。
     */
    public final void loadArchive() {
        if (loaded) {
            return;
        }

        try {
            // Entries are read one after another in index order, sizes[i] bytes each; loaded is
            // set only after all of them are in, so a failure leaves getBytes on the per-request
            // path.
            data = new byte[count][];
            InputStream is = getClass().getResourceAsStream(path);

            for (int i = 0; i < count; i++) {
                int size = sizes[i];
                data[i] = new byte[size];

                for (int t = 0; t < size; ) {
                    // read may return fewer bytes than asked, so the loop repeats until the
                    // entry's buffer is full.
                    int len = is.read(data[i], t, size - t);

                    if (len > 0) {
                        t += len;
                    }
                }
            }

            is.close();
            loaded = true;

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取指定名称资源的字节数组。
     *
     * @param name 待查找资源名称
     * @return 未找到返回 null
     */
    public final byte[] getBytes(String name) {
        try {
            Integer i = (Integer) entries.get(name);

            if (i == null) {
                return null;
            }

            int x = i.intValue();

            // 是否加载到内存了
            if (loaded) {
                // Returns the stored array itself, shared by every caller of that name.
                return data[x];
            }

            InputStream is = getClass().getResourceAsStream(path);
            for (long s = offsets[x]; s > 0; ) {
                // skip may skip fewer bytes than asked, so it repeats: an offset of 1000 with skip
                // returning 512 takes two passes.
                s -= is.skip(s);
            }

            byte[] buf = new byte[sizes[x]];

            for (int t = 0; t < buf.length; ) {
                int len = is.read(buf, t, buf.length - t);

                if (len > 0) {
                    t += len;
                }
            }

            is.close();

            return buf;

        } catch (IOException e) {
            // 不声明受检异常，原样抛出
            throw ResourcePack.<RuntimeException>rethrow(e);
        }
    }

    /**
     * 打开资源
     *
     * @param name 名称
     * @return 输入流
     */
    public final DataInputStream openStream(String name) {
        return new DataInputStream(new ByteArrayInputStream(getBytes(name)));
    }

    /**
     * T is inferred as RuntimeException at the call site, so the unchecked cast lets the
     * IOException propagate unchanged without a throws clause; the return type lets the caller
     * write throw.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

}
