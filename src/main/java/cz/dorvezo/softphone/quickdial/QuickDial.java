/*
 * String key constants for quick-dial fields and the intent extra that carries a quick dial, plus
 * a source-only marker annotation; the class holds no state or behaviour.
 */
package cz.dorvezo.softphone.quickdial;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class QuickDial {
     public static final String BUSY_LAMP_ACCOUNT = "busyLampAccount";
     public static final String DISPLAY_NAME = "displayName";
     public static final String EDITABLE = "editable";
     public static final String ID = "id";
     public static final String IMPORTED = "imported";
     public static final String LABEL = "label";
     public static final String PORTRAIT = "portrait";
     public static final String PORTRAIT_EXT = "portraitExt";
     /**
      * The key's text is "pos", not the constant's name, so refer to it through this constant
      * rather than by spelling.
      */
     public static final String POSITION = "pos";
     public static final String POSITION_BACK = "back";
     public static final String POSITION_FRONT = "front";
     public static final String READ_ONLY = "readOnly";
     public static final String URI = "uri";

     public static final String ITEM = "item";

     /** The intent extra string with the quickdial */
     public static final String INTENT_EXTRA_QUICKDIAL = "quickdial";

     /**
      * SOURCE retention means the compiler discards this annotation, so it has no effect at
      * runtime and reflection cannot see it.
      */
     @Retention(RetentionPolicy.SOURCE)
     public @interface QuickDialEditMode { }
}
