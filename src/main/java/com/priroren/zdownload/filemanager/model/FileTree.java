/*
 * Tree of FileCopyEntry nodes below a root that holds no entry. Nodes are added through addChild,
 * which links each child back to its parent. Iteration walks depth-first with an explicit stack,
 * starting at the root, so the root is always the first item returned.
 */
package com.priroren.zdownload.filemanager.model;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Stack;

public class FileTree implements Iterable<FileTree.FileTreeNode> {
	FileTreeNode root;

	public FileTree() {
		root = new FileTreeNode(null);
	}
	
	// number of nodes, not counting the root
	public int size() {
		// Counts by walking the whole tree on every call.
		int count = 0;
		for (FileTreeNode it : this) {
			count++;
		}
		return count - 1;
	}

	public FileTreeNode getRoot(){
		return root;
	}
	
	@Override
	public Iterator<FileTreeNode> iterator() {
		return new FileTreeIterator(root);
	}

	public static class FileTreeNode {
		private FileTreeNode parent;
		private List<FileTreeNode> children;
		private FileCopyEntry entry;

		public FileTreeNode(FileCopyEntry entry) {
			this.entry = entry;
		}
		
		public FileTreeNode getParent(){
			return parent;
		}

		public FileTreeNode addChild(FileCopyEntry entry) {
			FileTreeNode node = new FileTreeNode(entry);
			node.parent = this;
			if (children == null) {
				children = new LinkedList<FileTreeNode>();
			}
			children.add(node);
			return node;
		}

		public boolean hasChildren() {
			return children != null && children.size() > 0;
		}
	}

	public static class FileTreeIterator implements Iterator<FileTreeNode> {

		private Stack<FileTreeNode> stack;
		FileTreeNode start;

		public FileTreeIterator(FileTreeNode start) {
			stack = new Stack<FileTreeNode>();
			if (start != null) {
				stack.push(start);
			}
			this.start = start;
		}

		@Override
		public boolean hasNext() {
			return !stack.empty();
		}

		@Override
		public FileTreeNode next() {
			if (hasNext()) {
				FileTreeNode node = stack.pop();
				if (node.hasChildren()) {
					// Children are pushed in list order, so the last child is visited first; every
					// node still comes before its descendants.
					for (FileTreeNode child : node.children) {
						stack.push(child);
					}
				}
				return node;
			} else {
				// Returns null when the walk is finished instead of throwing
				// NoSuchElementException.
				return null;
			}
		}
	}
}
