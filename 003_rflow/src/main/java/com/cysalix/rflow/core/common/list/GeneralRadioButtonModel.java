package com.cysalix.rflow.core.common.list;

/**
 * Radio button model in which at most one item is selected, with a title and a layout for the
 * buttons.
 */
public abstract class GeneralRadioButtonModel<T> extends AbstractGeneralSelectionListModel<T> {

    /** Layout that stacks the buttons vertically. */
    public static final int VERTICAL = 1;
    /** Layout that puts the buttons in a row. */
    public static final int HORIZONTAL = 0;

    private final String title;
    /**
     * Stored as given; nothing here rejects values other than VERTICAL or HORIZONTAL.
     */
    private final int layout;

    /**
     * @param title title of the buttons' border, or null for no border
     * @param layout {@link #VERTICAL} or {@link #HORIZONTAL}
     */
    public GeneralRadioButtonModel(String title, int layout) {
        this.title = title;
        this.layout = layout;
    }

    /**
     * Always true, so selecting one button clears the others.
     */
    @Override
    public boolean isSingleSelectionMode() {
        return true;
    }

    public String getTitle() {
        return title;
    }

    public int getLayout() {
        return layout;
    }
}
