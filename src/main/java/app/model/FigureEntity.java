/*
 * Public fields that Gson fills by matching each field name to a JSON key.
 */
package app.model;

/**
 * One figure of assets/upgrade/figure.json, as Gson reads it.
 */
public class FigureEntity {
    public long id;
    public String name;
    public String content;
}
