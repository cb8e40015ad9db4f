package android.support.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Stand-in for support-annotations' NonNull, which no registry here serves. */
@Retention(RetentionPolicy.CLASS)
public @interface NonNull {
}
