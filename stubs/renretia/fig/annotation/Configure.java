// Stand-in for the RenreTia host's Configure annotations, which mark fields filled from settings.
package renretia.fig.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

public @interface Configure {

  @Retention(RetentionPolicy.RUNTIME)
  @Target(ElementType.FIELD)
  @interface Value {

    String with();

    String name();

  }

}
