// Stand-in for the game engine's NativeLibraryLoader: the engine's native libraries are not part of
// this build, so adding their folder to the class loader's library path is left to the real engine.
package com.xway.unity;

import java.io.File;

public class NativeLibraryLoader {
    public static void install(ClassLoader classLoader, File folder) {
    }
}
