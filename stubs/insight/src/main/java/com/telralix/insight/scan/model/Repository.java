// Stand-in for the outside scanner library: the repository a scan covers (manager id, id, name, format, remote URL of a proxy).
package com.telralix.insight.scan.model;

public record Repository(String managerId, String id, String name, String format, String proxyUrl)
{
}
