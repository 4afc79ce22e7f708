/*
 * Partial UpnpConfig that stores a context and builds its URI builder and its path, resource and
 * aux providers once in the constructor, using abstract factory methods. Subclasses supply those
 * factories and the rest of UpnpConfig. The factories run during this constructor, so subclass
 * fields have not been initialized yet when they execute.
 */
package com.pribenix.upnp.uri;

import android.content.Context;

public abstract class BaseUpnpConfig implements UpnpConfig
{
    protected Context context = null;
    protected UriBuilder uriBuilder = null;
    protected PathProvider pathProvider = null;
    protected ResourceProvider resourceProvider = null;
    protected AuxProvider auxProvider = null;

    public BaseUpnpConfig(Context context)
    {
        this.context = context;

        uriBuilder = createUriBuilder();
        pathProvider = createPathProvider();
        resourceProvider = createResourceProvider();
        auxProvider = createAuxProvider();
    }



    protected abstract UriBuilder		createUriBuilder();
    protected abstract PathProvider		createPathProvider();
    protected abstract ResourceProvider	createResourceProvider();
    protected abstract AuxProvider		createAuxProvider();

    @Override
    public UriBuilder getUriBuilder()
    {
        return uriBuilder;
    }

    @Override
    public PathProvider getPathProvider()
    {
        return pathProvider;
    }
}
