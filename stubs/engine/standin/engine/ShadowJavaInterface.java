/*
 * Stand-in for the native libraries behind app.myapp.JavaInterface (see Engine): the directories
 * the app hands to the engine, kept and readable.
 */
package standin.engine;

import app.myapp.JavaInterface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(value = JavaInterface.class, isInAndroidSdk = false)
public class ShadowJavaInterface {

    @Implementation
    protected static void setAppWorkDir(String dirName) {
        Engine.get().appWorkDir = dirName;
    }

    @Implementation
    protected static void setAppHomeDir(String dirName) {
        Engine.get().appHomeDir = dirName;
    }

    @Implementation
    protected static void setFilesPath(String pathName) {
        Engine.get().filesPath = pathName;
    }

    @Implementation
    protected static void setFilesPathSD(String pathName) {
        Engine.get().filesPathSD = pathName;
    }

    @Implementation
    protected static void setStoragePath(String pathName) {
        Engine.get().storagePath = pathName;
    }

    @Implementation
    protected static void setStoragePathPictures(String pathName) {
        Engine.get().storagePathPictures = pathName;
    }

    @Resetter
    public static void reset() {
        Engine.reset();
    }
}
