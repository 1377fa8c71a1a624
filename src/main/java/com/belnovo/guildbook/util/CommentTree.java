/*
 * Arranges ParseComment objects into a tree under an empty synthetic root and flattens it
 * depth-first for display. addNodes stores the list and adds each comment in turn. Comments
 * without a reply target go under the root, and replies go under the comment in that stored list
 * with the matching object id, or under the root when none matches. Because the lookup searches
 * the whole list, a reply finds its parent even if the parent comes later. traverseTree and
 * getSubTree walk pre-order, set each child's level to its parent's level plus one, and return a
 * fresh list without the root.
 */
package com.belnovo.guildbook.util;

import com.belnovo.guildbook.model.ParseComment;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class CommentTree {
    /**
     * A synthetic parent that is never included in traversal output.
     */
    private ParseComment root;
    /**
     * The list most recently given to addNodes, searched by object id to find reply parents.
     * addNode called on its own searches this same list.
     */
    private List<ParseComment> data;

    // The number of nodes inside of a tree
    private int size = 0;
    /**
     * Each traversal replaces this with a new list, which is the one returned.
     */
    private List<ParseComment> orderedComments;

    public CommentTree() {
        root = new ParseComment();
    }

    public void addNode(ParseComment node) {
        if (node.getReplyTo() == null) {
            if (root.children == null) {
                root.children = new ArrayList<>();
            }
            root.children.add(node);
            size += 1;
        } else {
            ParseComment parentNode = null;
            String replyToId = node.getReplyTo().getObjectId();

            if (data != null) {
                for (ParseComment n : data) {
                    if (n.getObjectId().equals(replyToId)) {
                        parentNode = n;
                        break;
                    }
                }
            }

            // A reply whose target is not in the stored list is attached at top level, so it still
            // appears.
            if (parentNode == null) {
                parentNode = root;
            }

            if (parentNode != null) {
                if (parentNode.children == null) {
                    parentNode.children = new ArrayList<>();
                }
                parentNode.children.add(node);

                size += 1;
            }
        }
    }

    public void addNodes(List<ParseComment> nodes) {
        // Replaced even when nodes is null, and in that case later lookups find no parent.
        data = nodes;
        if (nodes != null) {
            for (ParseComment node : nodes) {
                addNode(node);
            }
        }
    }

    public List<ParseComment> traverseTree() {
        orderedComments = new ArrayList<>();
        traverseNode(root);

        return orderedComments;
    }

    public List<ParseComment> getSubTree(ParseComment subRoot) {
        ParseComment foundComment = findNode(root, subRoot);
        if (foundComment != null) {
            orderedComments = new ArrayList<>();
            traverseNode(foundComment);
            // traverseNode added the found node itself, so it is removed to leave only its
            // descendants.
            orderedComments.remove(foundComment); // remove root
            return orderedComments;
        }

        return null;
    }

    private ParseComment findNode(ParseComment node, ParseComment referenceCmnt) {
        ParseComment result = null;
        if (node == null || referenceCmnt == null) {
            return null;
        }

        // The root is never matched. Children are searched depth-first, and the first match wins.
        if (node != root && node.getObjectId().equals(referenceCmnt.getObjectId())) {
            return node;
        } else {
            if (node.children != null) {
                for (ParseComment child : node.children) {
                    result = findNode(child, referenceCmnt);
                    if (result != null) {
                        break;
                    }
                }
                return result;
            }
        }

        return null;
    }

    private void traverseNode(ParseComment node) {
        if (node != null) {
            if (node != root) {
                orderedComments.add(node);
            }

            if (node.children != null) {
                for (ParseComment child : node.children) {
                    // Levels are recomputed on every walk. Top-level comments get root.level + 1
                    // and their replies get + 2. In getSubTree the levels count from the found
                    // node's level.
                    child.level = node.level + 1;
                    traverseNode(child);
                }
            }
        }
    }

    public ParseComment getRoot() {
        return root;
    }

    public int getSize() {
        return size;
    }
}
