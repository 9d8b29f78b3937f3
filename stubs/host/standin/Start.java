// The start of the program here: the Dart side's stand-in runs the calls file that -Dcalls names
// against MainActivity under Robolectric, with the printer stand-in in range.
package standin;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void run() throws Exception {
        Path calls = Paths.get(System.getProperty("calls", "examples/calls.txt")).toAbsolutePath();
        DartSide dart = DartSide.start(System.out, calls.getParent());
        for (String line : Files.readAllLines(calls)) {
            dart.run(line);
        }
    }
}
