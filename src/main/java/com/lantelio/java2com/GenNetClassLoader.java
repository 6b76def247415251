package com.lantelio.java2com;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;

/**
 * Loads the classes to analyse from the jars, zips and folders the user gives,
 * through a fresh loader over them, parented to the tool's own loader.
 */
class GenNetClassLoader
{
    static int mode = 0;
    private static ClassLoader loader;

    static void createClassLoader(String[] classpath)
    {
        URL[] urls = new URL[classpath.length];
        for (int i = 0; i < classpath.length; i++) {
            try {
                // toURI ends an existing folder's URL with '/', which URLClassLoader needs to read
                // it as a folder.
                urls[i] = new File(classpath[i]).toURI().toURL();
            } catch (MalformedURLException e) {
                throw new IllegalArgumentException(e.toString());
            }
        }
        // Each call replaces the loader, and the tool's own loader is asked first for every class.
        loader = new URLClassLoader(urls, GenNetClassLoader.class.getClassLoader());
        ContextClassLoaderAccess.setContextClassLoader(loader);
    }

    static Class getClassForName(String name) throws ClassNotFoundException
    {
        if (loader == null) {
            return Class.forName(name);
        }
        // The true argument runs each class's static initialisers on loading; before
        // createClassLoader, the tool's own loader is used.
        return Class.forName(name, true, loader);
    }
}
