// Stand-in for the RenreTia host's FigReloadedEvent, posted on the event bus when the settings change.
package renretia.conf.event;

import renretia.fig.Fig;

public class FigReloadedEvent {

  private final Fig fig;

  public FigReloadedEvent(final Fig fig) {
    this.fig = fig;
  }

  public Fig getFig() {
    return this.fig;
  }

}
