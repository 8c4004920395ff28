/*
 * Extends AccessibilityService with both required callbacks left empty, so being enabled is all it
 * provides; events and interrupts are ignored.
 */
package obviren.allcall;

import android.accessibilityservice.AccessibilityService;
import android.view.accessibility.AccessibilityEvent;

/**
 * The accessibility service that the main list's Accessibility row asks the user to turn on. It
 * adds no behaviour of its own.
 */
public class CallAccessibilityService extends AccessibilityService {

  @Override
  public void onAccessibilityEvent(AccessibilityEvent event) {
  }

  @Override
  public void onInterrupt() {
  }
}
