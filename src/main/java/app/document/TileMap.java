/*
 * Describes a tiled layout: overall width and height, tile width and height, and an ordered list
 * of layers, each with a level, a type and an ordered list of image sources. Layers and their
 * images are added one by one, and the getters for both lists return the live lists. The integer
 * sizes are stored as given, with no checks relating them.
 */
package app.document;

import java.util.ArrayList;

import app.util2.StringUtils;

public class TileMap extends SettingsBase implements Cloneable {

    private int width;
    private int height;
    private int tileWidth;
    private int tileHeight;
    private ArrayList<Layer> layers = new ArrayList<>();

    public void setHeight(int value) {
        this.height = value;
    }

    public void addLayer(Layer value) {
        this.layers.add(value);
    }

    /**
     * Shallow copy: the layer list and every Layer in it are shared, so addLayer on the clone also
     * changes the original.
     */
    @Override
    public TileMap clone() {
        try {
            return (TileMap) super.clone();
        } catch (CloneNotSupportedException ex) {
            throw new InternalError(ex.toString());
        }
    }

    public void setTileHeight(int value) {
        this.tileHeight = value;
    }

    public int getHeight() {
        return this.height;
    }

    public void setTileWidth(int value) {
        this.tileWidth = value;
    }

    public ArrayList<Layer> getLayers() {
        return this.layers;
    }

    public void setWidth(int value) {
        this.width = value;
    }

    public int getLayerCount() {
        return this.layers.size();
    }

    public int getTileHeight() {
        return this.tileHeight;
    }

    public int getTileWidth() {
        return this.tileWidth;
    }

    public int getWidth() {
        return this.width;
    }

    @Override
    public String toString() {
        // Reports the layer count rather than the layers themselves.
        return "{ width=" + this.getWidth() + ", height=" + this.getHeight() + ", tileWidth=" + this.getTileWidth() + ", tileHeight=" + this.getTileHeight() + ", layerList.size=" + this.getLayerCount() + " }";
    }

    /**
     * Levels are stored as given; nothing here sorts layers by level or rejects duplicate levels,
     * so list order is insertion order.
     */
    public static class Layer implements Cloneable {
        private int level;
        private String type;
        private ArrayList<LayerImage> images;

        public Layer() {
            this.level = 0;
            this.type = "unknown";
            this.images = new ArrayList<>();
        }

        /**
         * Also shallow: the cloned Layer shares its images list with the original, so addImage on
         * one shows on the other.
         */
        @Override
        public Layer clone() {
            try {
                return (Layer) super.clone();
            } catch (CloneNotSupportedException ex) {
                throw new InternalError(ex.toString());
            }
        }

        public void setLevel(int value) {
            this.level = value;
        }

        public void setType(String value) {
            this.type = value;
        }

        public void addImage(LayerImage value) {
            this.images.add(value);
        }

        public ArrayList<LayerImage> getImages() {
            return this.images;
        }

        public int getImageCount() {
            return this.images.size();
        }

        public int getLevel() {
            return this.level;
        }

        public String getType() {
            return StringUtils.nullToEmpty(this.type);
        }

        @Override
        public String toString() {
            return "{ level=" + this.getLevel() + ", type=" + this.getType() + ", imgList.size=" + this.getImageCount() + " }";
        }

        public static class LayerImage implements Cloneable {
            private String src;

            public LayerImage() {
                this.src = null;
            }

            /**
             * src is a String, so the copy is independent.
             */
            @Override
            public LayerImage clone() {
                try {
                    return (LayerImage) super.clone();
                } catch (CloneNotSupportedException ex) {
                    throw new InternalError(ex.toString());
                }
            }

            public void setSrc(String value) {
                this.src = value;
            }

            public String getSrc() {
                return StringUtils.nullToEmpty(this.src);
            }

            @Override
            public String toString() {
                return "{ src=" + this.getSrc() + " }";
            }
        }
    }
}
