package com.telralix.nexus.index.base;

/**
 * The path of an item in a repository, always starting with "/".
 */
public class ResourcePath
{
    private final String m_path;

    public ResourcePath( String path )
    {
        assert path != null : "Path must be specified (cannot be null)";
        m_path = path.startsWith( "/" ) ? path : "/" + path;
    }

    public String asString()
    {
        return m_path;
    }

    @Override
    public boolean equals( Object o )
    {
        return o instanceof ResourcePath && m_path.equals( ( (ResourcePath) o ).m_path );
    }

    @Override
    public int hashCode()
    {
        return m_path.hashCode();
    }

    @Override
    public String toString()
    {
        return m_path;
    }

    public static ResourcePath path( String path )
    {
        return new ResourcePath( path );
    }
}
