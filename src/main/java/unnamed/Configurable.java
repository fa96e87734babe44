/*
 * Declares label, index, flag, name and text accessors plus clear and reset operations.
 */
package unnamed;

public interface Configurable {

    public void setIndex(int newIndex);

    public void clear();

    public String getLabel();

    public boolean[] getFlags();

    public void setLabel(String newLabel);

    public String getName();

    public void reset();

    public String getText();

}
