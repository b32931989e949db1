/*
 * Builds the XStream used to map the module model to and from XML. The permission list is first
 * emptied and then only the Module, Artifact and Dependency hierarchies are granted. Those classes
 * get short element aliases, and chosen fields become XML attributes. Properties are written as
 * flat property elements by a custom converter. Every call returns a new, separately configured
 * instance.
 */
package com.telralix.insight.scan.module.model.io;

import com.telralix.insight.scan.module.model.Artifact;
import com.telralix.insight.scan.module.model.Dependency;
import com.telralix.insight.scan.module.model.Module;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.collections.PropertiesConverter;
import com.thoughtworks.xstream.converters.reflection.PureJavaReflectionProvider;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;
import com.thoughtworks.xstream.io.xml.Xpp3Driver;
import com.thoughtworks.xstream.mapper.MapperWrapper;
import com.thoughtworks.xstream.security.NoTypePermission;

import java.util.Map;
import java.util.Properties;

/**
 * Factory for {@link XStream} configured for {@link Module} serialization.
 */
@SuppressWarnings("rawtypes")
class XStreamFactory
{
  /**
   * Create configured {@link XStream} instance using {@link Xpp3Driver}.
   */
  static XStream newInstance() {
    // Fields are set by plain reflection and the XML is parsed with XPP3. The wrapped mapper never
    // serializes a member whose declaring class is Object and leaves every other member to the
    // default rule.
    XStream xstream = new XStream(new PureJavaReflectionProvider(), new Xpp3Driver())
    {
      protected MapperWrapper wrapMapper(final MapperWrapper next) {
        return new MapperWrapper(next)
        {
          public boolean shouldSerializeMember(final Class definedIn, final String fieldName) {
            if (definedIn == Object.class) {
              return false;
            }
            return super.shouldSerializeMember(definedIn, fieldName);
          }
        };
      }
    };

    // clear out existing permissions and set own ones
    xstream.addPermission(NoTypePermission.NONE);

    // allow model classes
    xstream.allowTypeHierarchy(Module.class);
    // Because the permission list starts empty, these hierarchy grants decide which model classes
    // may be created while reading.
    xstream.allowTypeHierarchy(Artifact.class);
    xstream.allowTypeHierarchy(Dependency.class);
    // Classes named in the XML are resolved through the class loader that loaded this factory.
    xstream.setClassLoader(XStreamFactory.class.getClassLoader());

    // Aliases
    xstream.alias("module", Module.class);
    // The aliases let the XML use short element names such as <artifact> instead of fully
    // qualified class names, and reading maps those names back to the classes.
    xstream.alias("artifact", Artifact.class);
    xstream.alias("dependency", Dependency.class);

    // Implicit collections
    xstream.addImplicitCollection(Dependency.class, "dependencies", "dependency", Dependency.class);

    // Attributes
    xstream.useAttributeFor(Module.class, "formatVersion");
    // These fields are written as attributes on their element instead of as child elements, for
    // example <module id="..." pathname="...">.
    xstream.useAttributeFor(Module.class, "pathname");
    xstream.useAttributeFor(Module.class, "id");
    xstream.useAttributeFor(Module.class, "idKind");
    xstream.useAttributeFor(Module.class, "parentId");
    xstream.useAttributeFor(Artifact.class, "pathname");
    xstream.useAttributeFor(Artifact.class, "id");
    xstream.useAttributeFor(Artifact.class, "monitored");
    xstream.useAttributeFor(Dependency.class, "pathname");
    xstream.useAttributeFor(Dependency.class, "id");
    xstream.useAttributeFor(Dependency.class, "direct");

    // Register override for 'PropertiesConverter' to just write contents w/o nested wrapper elements
    xstream.registerConverter(new PropertiesConverter()
    {
      // Each entry becomes a <property name="..." value="..."/> element directly inside the
      // field's element, with no extra wrapper. Only marshal is overridden, so reading uses the
      // inherited PropertiesConverter logic.
      public void marshal(final Object source, final HierarchicalStreamWriter writer, final MarshallingContext context) {
        Properties map = (Properties) source;
        for (Map.Entry entry : map.entrySet()) {
          writer.startNode("property");
          // Key and value are written with toString, so each is stored as text.
          writer.addAttribute("name", entry.getKey().toString());
          writer.addAttribute("value", entry.getValue().toString());
          writer.endNode();
        }
      }
    });

    // The instance is not cached, so no configuration or state is shared between callers.
    return xstream;
  }
}
