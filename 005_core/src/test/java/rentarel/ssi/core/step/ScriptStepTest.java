/*
 * Runs a ScriptStep and an anonymous AbstractStep that calls executeScript, both built with a null
 * script, checking that each start fails with the same message.
 */
package rentarel.ssi.core.step;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import org.junit.Test;

/**
 * A script step, and an AbstractStep running its script, started with no script set.
 */
public class ScriptStepTest {

	@Test
	public void stepWithoutScriptCanStartAgain() {
		Step[] steps = { new ScriptStep("Empty", null), new AbstractStep("Empty", null) {
			protected void execute() {
				executeScript();
			}
		} };
		for (int i = 0; i < steps.length; i++) {
			// Starting twice shows that a failed start leaves the step ready to start again, so
			// the second run fails the same way and the step is not left executing.
			for (int run = 0; run < 2; run++) {
				try {
					steps[i].executeWithoutNotification();
					fail();
				} catch (RuntimeException e) {
					assertEquals("Cannot execute null script for step Empty", e.getMessage());
				}
			}
			assertFalse(steps[i].isExecuting());
		}
	}
}
