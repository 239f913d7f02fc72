/*
 * Abstract factory for one component family. Four create methods give the family's handler,
 * resolver, provider and registry. Seven array methods build components from a key passed split
 * into two or three primitive parts, and options also takes a flag. Each method has its own
 * parameter types, so callers must narrow each part, as FactoryExample does with its char and
 * short casts.
 */
package app.core.base;

import app.core.Definition;
import app.core.Descriptor;
import app.core.Element;
import app.core.Entry;
import app.core.Handler;
import app.core.Item;
import app.core.Option;
import app.core.Provider;
import app.core.Registry;
import app.core.Resolver;
import app.core.Spec;

/** Makes one family's components; the client, server, batch and type factories extend it. */
public abstract class ComponentFactory {

    public abstract Handler createHandler();

    public abstract Resolver createResolver();

    public abstract Provider createProvider();

    public abstract Registry createRegistry();

    public abstract Entry[] entries(int high, char middle, char low);

    public abstract Spec[] specs(long high, char low);

    public abstract Element[] elements(int high, char middle, int low);

    public abstract Item[] items(short high, char middle, int low);

    public abstract Option[] options(int high, short middle, boolean flag, short low);

    public abstract Descriptor[] descriptors(int high, char middle, char low);

    public abstract Definition[] definitions(int high, int low);

}
