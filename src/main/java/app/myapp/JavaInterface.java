package app.myapp;

/**
 * Static bridge between Java UI messages and native methods.
 */
public class JavaInterface {

    //----------------------------------------------
    // Dialog message
    //----------------------------------------------

    public static void dialogMessage( String mess) {
       // strip trailing newlines
       while( mess.endsWith( "\n"))  mess = mess.substring( 0, mess.length()-1);
       MessageHelper.getInstance().showAndWait( mess);
    }

    /**
     * length is passed to showStyledToast unchanged, after trailing newlines are removed as for
     * dialogMessage. A null mess throws NullPointerException.
     */
    public static void toastMessage( String mess, int length) {
       // strip trailing newlines
       while( mess.endsWith( "\n"))  mess = mess.substring( 0, mess.length()-1);
       MessageHelper.getInstance().showStyledToast( mess, length);
    }

    // directories passed to native code
    //---------------------------------
    public static native void setAppWorkDir( String dirName);
    /**
     * Native methods throw UnsatisfiedLinkError if called before their library is loaded.
     */
    public static native void setAppHomeDir( String dirName);
	public static native void setFilesPath( String pathName);
	public static native void setFilesPathSD( String pathName);
	public static native void setStoragePath( String pathName);
	public static native void setStoragePathPictures( String pathName);
}
