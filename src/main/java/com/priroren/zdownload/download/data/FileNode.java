/*
 * Builds a tree of FileItem records in which each node links to its parent and keeps an ordered
 * child list; addChild merges entries by name, so adding the same name twice under one parent
 * reuses one node, and copy duplicates a whole subtree.
 */
package com.priroren.zdownload.download.data;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

public class FileNode implements Serializable {
    public FileItem file;
    public List<FileNode> children;
    public FileNode parent;

    public FileNode(FileItem file) {
        this.file = file;
        this.children = new LinkedList<FileNode>();
    }

    /**
     * Deep copy: items and children are duplicated recursively, but the returned top node has no
     * parent, so it reports isRoot even when the source did not.
     */
    public FileNode copy() {
        FileNode dup = new FileNode(this.file.copy());
        for (FileNode child : this.children) {
            FileNode cdup = child.copy();
            cdup.parent = dup;

            dup.children.add(cdup);
        }

        return dup;
    }

    /**
     * On a name match the existing node is returned unchanged, and the passed item's size, path
     * and other fields are ignored.
     */
    public FileNode addChild(FileItem item) {
        FileNode node = findChild(item.name);
        if (node != null) {
            return node;
        } else {
            node = new FileNode(item);
            node.parent = this;
            this.children.add(node);
            return node;
        }
    }

    public FileNode findChild(String name) {
        for (FileNode item : children) {
            if (item.file.name.equals(name)) {
                return item;
            }
        }
        return null;
    }

    public boolean isRoot() {
        return this.parent == null;
    }
}
