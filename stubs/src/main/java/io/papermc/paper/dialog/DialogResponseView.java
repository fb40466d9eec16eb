// Stand-in for Paper (io.papermc.paper.dialog): the values of a submitted dialog's inputs, by key.
package io.papermc.paper.dialog;

public interface DialogResponseView {
    Boolean getBoolean(String key);

    String getText(String key);
}
