/*
 * Library entry of a caller-chosen type with a public collapsed flag.
 */
package fr.zaldevex.model;

public class SourceItem extends LibraryItem {

    public boolean collapsed;

    public SourceItem(int type) {
        super(type);
    }
}
