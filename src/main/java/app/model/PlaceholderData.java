package app.model;

import java.io.Serializable;

/** プレースホルダー情報 */
public class PlaceholderData implements Serializable {
}
