// Stand-in for the RenreTia host's EventBusContext: one Guava EventBus for the process.
package renretia.event;

import com.google.common.eventbus.EventBus;

public class EventBusContext {

  private static final EventBus EVENT_BUS = new EventBus();

  public static EventBus getInstance() {
    return EVENT_BUS;
  }

}
