/*
 * Describes a spread: a spine value defaulting to "inherit", a width and height, and an ordered
 * list of Image entries added one at a time. Each Image holds the size, id, source, type and
 * caption of one picture. clone is shallow, so a cloned Spread shares its image list and Image
 * objects with the original.
 */
package app.document;

import java.util.ArrayList;

import app.util2.StringUtils;

public class Spread extends SettingsBase implements Cloneable {

    private String spine = "inherit";
    private int width;
    private int height;
    private ArrayList<Image> images = new ArrayList<>();

    // Returns null when the index is past the end of the image list.
    public Image getImage(int index) {
        // A negative index passes the size check and reaches ArrayList.get, which throws
        // IndexOutOfBoundsException. For example, with 2 images, index 2 yields null and index -1
        // throws.
        return (this.getImageCount() > index) ? this.images.get(index) : null;
    }

    public void addImage(Image value) {
        this.images.add(value);
    }

    @Override
    public Spread clone() {
        try {
            return (Spread) super.clone();
        } catch (CloneNotSupportedException ex) {
            throw new InternalError(ex.toString());
        }
    }

    public void setHeight(int value) {
        this.height = value;
    }

    public int getHeight() {
        return this.height;
    }

    public void setWidth(int value) {
        this.width = value;
    }

    /**
     * Live list: adding through it has the same effect as addImage.
     */
    public ArrayList<Image> getImages() {
        return this.images;
    }

    public void setSpine(String value) {
        this.spine = value;
    }

    public int getImageCount() {
        return this.images.size();
    }

    public String getSpine() {
        return this.spine;
    }

    public int getWidth() {
        return this.width;
    }

    @Override
    public String toString() {
        // Prints the fields directly, so a spine set to null shows as "null"; the list prints
        // through ArrayList.toString using each Image's toString.
        return "{ spine=" + this.spine + ", width=" + this.width + ", height=" + this.height + ", imgList" + this.images + " }";
    }

    /**
     * Width and height are required by the only constructor; width, height and type have setters
     * but no getters here.
     */
    public static class Image implements Cloneable {
        private String id;
        private int width;
        private int height;
        private String src;
        private String type;
        private String caption;

        public Image(int aWidth, int aHeight) {
            this.id = null;
            this.src = null;
            this.type = "unknown";
            this.width = aWidth;
            this.height = aHeight;
            this.caption = null;
        }

        /**
         * All fields are Strings or ints, so the copy is independent.
         */
        @Override
        public Image clone() {
            try {
                return (Image) super.clone();
            } catch (CloneNotSupportedException ex) {
                throw new InternalError(ex.toString());
            }
        }

        public void setHeight(int value) {
            this.height = value;
        }

        public void setCaption(String value) {
            this.caption = value;
        }

        public String getCaption() {
            return this.caption;
        }

        public void setWidth(int value) {
            this.width = value;
        }

        public void setId(String value) {
            this.id = value;
        }

        public String getId() {
            return StringUtils.nullToEmpty(this.id);
        }

        public void setSrc(String value) {
            this.src = value;
        }

        public String getSrc() {
            return StringUtils.nullToEmpty(this.src);
        }

        public void setType(String value) {
            this.type = value;
        }

        @Override
        public String toString() {
            // Unlike getId and getSrc, this reads the raw fields, so an unset id or src prints as
            // "null".
            return "{ id=" + this.id + ", width=" + this.width + ", height=" + this.height + ", src=" + this.src + ", type=" + this.type + ", caption=" + this.caption + " }";
        }
    }
}
