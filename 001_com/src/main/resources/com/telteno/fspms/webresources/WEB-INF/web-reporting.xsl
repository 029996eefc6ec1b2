<?xml version="1.0" encoding="UTF-8"?>
<!--
  Turns the XML of the web reporting generators into HTML (sitemap.xmap): a report (table or chart),
  the domain tree, the about page, the scheduled reporting page or an error. layout "page" puts it
  into the page frame with the report navigation, "single" gives the report alone.
  Table cells of type link and find-host-link hold ready HTML links.
-->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
    <xsl:output method="html" encoding="UTF-8"/>

    <xsl:param name="layout" select="'page'"/>
    <xsl:param name="id" select="''"/>
    <xsl:param name="page" select="''"/>
    <xsl:param name="group" select="''"/>
    <xsl:param name="report" select="''"/>

    <xsl:template match="/">
        <html>
            <head>
                <meta charset="UTF-8"/>
                <title>Web Reporting</title>
                <style type="text/css">
                    body { font-family: Arial, Helvetica, sans-serif; font-size: 13px; margin: 0; }
                    .nav { float: left; width: 230px; padding: 12px; background: #f0f0f0; }
                    .nav ul { padding-left: 16px; margin: 4px 0 10px 0; }
                    .content { margin-left: 270px; padding: 12px; }
                    .selected { font-weight: bold; }
                    table.report { border-collapse: collapse; }
                    table.report td, table.report th { border: 1px solid #ccc; padding: 3px 6px; text-align: left; }
                    .bar { background: #1f77b4; height: 12px; }
                    .date { color: #666; }
                </style>
            </head>
            <body>
                <xsl:choose>
                    <xsl:when test="$layout = 'single'">
                        <xsl:apply-templates/>
                    </xsl:when>
                    <xsl:otherwise>
                        <div class="nav">
                            <xsl:call-template name="navigation"/>
                        </div>
                        <div class="content">
                            <xsl:apply-templates/>
                        </div>
                    </xsl:otherwise>
                </xsl:choose>
            </body>
        </html>
    </xsl:template>

    <xsl:template name="navigation">
        <p><a href="domains.html">Domains</a> | <a href="about.html">About</a> | <a href="/logout">Log out</a></p>
        <b>Virus protection</b>
        <ul>
            <xsl:call-template name="navigation-link"><xsl:with-param name="p" select="1"/><xsl:with-param name="g" select="1"/><xsl:with-param name="r" select="1"/><xsl:with-param name="title">Top 10 infections</xsl:with-param></xsl:call-template>
            <xsl:call-template name="navigation-link"><xsl:with-param name="p" select="1"/><xsl:with-param name="g" select="1"/><xsl:with-param name="r" select="2"/><xsl:with-param name="title">New infections</xsl:with-param></xsl:call-template>
            <xsl:call-template name="navigation-link"><xsl:with-param name="p" select="1"/><xsl:with-param name="g" select="1"/><xsl:with-param name="r" select="3"/><xsl:with-param name="title">Top 10 infections of all time</xsl:with-param></xsl:call-template>
            <xsl:call-template name="navigation-link"><xsl:with-param name="p" select="1"/><xsl:with-param name="g" select="2"/><xsl:with-param name="r" select="1"/><xsl:with-param name="title">Infections: last day</xsl:with-param></xsl:call-template>
            <xsl:call-template name="navigation-link"><xsl:with-param name="p" select="1"/><xsl:with-param name="g" select="2"/><xsl:with-param name="r" select="2"/><xsl:with-param name="title">Infections: last week</xsl:with-param></xsl:call-template>
            <xsl:call-template name="navigation-link"><xsl:with-param name="p" select="1"/><xsl:with-param name="g" select="2"/><xsl:with-param name="r" select="3"/><xsl:with-param name="title">Infections: last month</xsl:with-param></xsl:call-template>
            <xsl:call-template name="navigation-link"><xsl:with-param name="p" select="1"/><xsl:with-param name="g" select="2"/><xsl:with-param name="r" select="4"/><xsl:with-param name="title">Infections: last six months</xsl:with-param></xsl:call-template>
            <xsl:call-template name="navigation-link"><xsl:with-param name="p" select="1"/><xsl:with-param name="g" select="2"/><xsl:with-param name="r" select="5"/><xsl:with-param name="title">Infections: last year</xsl:with-param></xsl:call-template>
            <xsl:call-template name="navigation-link"><xsl:with-param name="p" select="1"/><xsl:with-param name="g" select="3"/><xsl:with-param name="r" select="1"/><xsl:with-param name="title">Virus definitions</xsl:with-param></xsl:call-template>
            <xsl:call-template name="navigation-link"><xsl:with-param name="p" select="1"/><xsl:with-param name="g" select="3"/><xsl:with-param name="r" select="2"/><xsl:with-param name="title">Virus definitions details</xsl:with-param></xsl:call-template>
            <xsl:call-template name="navigation-link"><xsl:with-param name="p" select="1"/><xsl:with-param name="g" select="3"/><xsl:with-param name="r" select="3"/><xsl:with-param name="title">Real-time scanning</xsl:with-param></xsl:call-template>
            <xsl:call-template name="navigation-link"><xsl:with-param name="p" select="1"/><xsl:with-param name="g" select="3"/><xsl:with-param name="r" select="4"/><xsl:with-param name="title">Scanning details</xsl:with-param></xsl:call-template>
        </ul>
        <b>Internet Shield</b>
        <ul>
            <xsl:call-template name="navigation-link"><xsl:with-param name="p" select="2"/><xsl:with-param name="g" select="1"/><xsl:with-param name="r" select="1"/><xsl:with-param name="title">Top 10 attacks</xsl:with-param></xsl:call-template>
            <xsl:call-template name="navigation-link"><xsl:with-param name="p" select="2"/><xsl:with-param name="g" select="1"/><xsl:with-param name="r" select="2"/><xsl:with-param name="title">Attack details</xsl:with-param></xsl:call-template>
        </ul>
        <b>Alerts</b>
        <ul>
            <xsl:call-template name="navigation-link"><xsl:with-param name="p" select="3"/><xsl:with-param name="g" select="1"/><xsl:with-param name="r" select="1"/><xsl:with-param name="title">New alerts</xsl:with-param></xsl:call-template>
            <xsl:call-template name="navigation-link"><xsl:with-param name="p" select="3"/><xsl:with-param name="g" select="1"/><xsl:with-param name="r" select="2"/><xsl:with-param name="title">New security alerts</xsl:with-param></xsl:call-template>
            <xsl:call-template name="navigation-link"><xsl:with-param name="p" select="3"/><xsl:with-param name="g" select="1"/><xsl:with-param name="r" select="3"/><xsl:with-param name="title">New fatal errors</xsl:with-param></xsl:call-template>
            <xsl:call-template name="navigation-link"><xsl:with-param name="p" select="3"/><xsl:with-param name="g" select="1"/><xsl:with-param name="r" select="4"/><xsl:with-param name="title">All alerts</xsl:with-param></xsl:call-template>
            <xsl:call-template name="navigation-link"><xsl:with-param name="p" select="3"/><xsl:with-param name="g" select="2"/><xsl:with-param name="r" select="1"/><xsl:with-param name="title">Alerts: last day</xsl:with-param></xsl:call-template>
            <xsl:call-template name="navigation-link"><xsl:with-param name="p" select="3"/><xsl:with-param name="g" select="2"/><xsl:with-param name="r" select="2"/><xsl:with-param name="title">Alerts: last week</xsl:with-param></xsl:call-template>
            <xsl:call-template name="navigation-link"><xsl:with-param name="p" select="3"/><xsl:with-param name="g" select="2"/><xsl:with-param name="r" select="3"/><xsl:with-param name="title">Alerts: last month</xsl:with-param></xsl:call-template>
            <xsl:call-template name="navigation-link"><xsl:with-param name="p" select="3"/><xsl:with-param name="g" select="2"/><xsl:with-param name="r" select="4"/><xsl:with-param name="title">Alerts: last six months</xsl:with-param></xsl:call-template>
            <xsl:call-template name="navigation-link"><xsl:with-param name="p" select="3"/><xsl:with-param name="g" select="2"/><xsl:with-param name="r" select="5"/><xsl:with-param name="title">Alerts: last year</xsl:with-param></xsl:call-template>
        </ul>
        <b>Products</b>
        <ul>
            <xsl:call-template name="navigation-link"><xsl:with-param name="p" select="4"/><xsl:with-param name="g" select="1"/><xsl:with-param name="r" select="1"/><xsl:with-param name="title">Installed products</xsl:with-param></xsl:call-template>
            <xsl:call-template name="navigation-link"><xsl:with-param name="p" select="4"/><xsl:with-param name="g" select="2"/><xsl:with-param name="r" select="1"/><xsl:with-param name="title">Product details</xsl:with-param></xsl:call-template>
            <xsl:call-template name="navigation-link"><xsl:with-param name="p" select="4"/><xsl:with-param name="g" select="2"/><xsl:with-param name="r" select="2"/><xsl:with-param name="title">Product components</xsl:with-param></xsl:call-template>
            <xsl:call-template name="navigation-link"><xsl:with-param name="p" select="4"/><xsl:with-param name="g" select="2"/><xsl:with-param name="r" select="3"/><xsl:with-param name="title">Hotfixes</xsl:with-param></xsl:call-template>
        </ul>
        <b>Hosts</b>
        <ul>
            <xsl:call-template name="navigation-link"><xsl:with-param name="p" select="5"/><xsl:with-param name="g" select="1"/><xsl:with-param name="r" select="1"/><xsl:with-param name="title">Last connection</xsl:with-param></xsl:call-template>
            <xsl:call-template name="navigation-link"><xsl:with-param name="p" select="5"/><xsl:with-param name="g" select="1"/><xsl:with-param name="r" select="2"/><xsl:with-param name="title">Communication details</xsl:with-param></xsl:call-template>
            <xsl:call-template name="navigation-link"><xsl:with-param name="p" select="5"/><xsl:with-param name="g" select="2"/><xsl:with-param name="r" select="1"/><xsl:with-param name="title">Operating systems</xsl:with-param></xsl:call-template>
            <xsl:call-template name="navigation-link"><xsl:with-param name="p" select="5"/><xsl:with-param name="g" select="2"/><xsl:with-param name="r" select="2"/><xsl:with-param name="title">Host properties</xsl:with-param></xsl:call-template>
        </ul>
        <b>Software updates</b>
        <ul>
            <xsl:call-template name="navigation-link"><xsl:with-param name="p" select="6"/><xsl:with-param name="g" select="1"/><xsl:with-param name="r" select="1"/><xsl:with-param name="title">Top 10 missing updates</xsl:with-param></xsl:call-template>
            <xsl:call-template name="navigation-link"><xsl:with-param name="p" select="6"/><xsl:with-param name="g" select="2"/><xsl:with-param name="r" select="1"/><xsl:with-param name="title">Missing updates</xsl:with-param></xsl:call-template>
            <xsl:call-template name="navigation-link"><xsl:with-param name="p" select="6"/><xsl:with-param name="g" select="2"/><xsl:with-param name="r" select="2"/><xsl:with-param name="title">Installed updates</xsl:with-param></xsl:call-template>
        </ul>
    </xsl:template>

    <!-- a report in the navigation: page p, group g, report r -->
    <xsl:template name="navigation-link">
        <xsl:param name="p"/>
        <xsl:param name="g"/>
        <xsl:param name="r"/>
        <xsl:param name="title"/>
        <li>
            <xsl:if test="$p = $page and $g = $group and $r = $report">
                <xsl:attribute name="class">selected</xsl:attribute>
            </xsl:if>
            <a href="page.html?page={$p}&amp;group={$g}&amp;report={$r}&amp;id={$id}"><xsl:value-of select="$title"/></a>
        </li>
    </xsl:template>

    <xsl:template name="heading">
        <h2><xsl:value-of select="@title"/></h2>
        <xsl:if test="@date">
            <p class="date"><xsl:value-of select="@date"/></p>
        </xsl:if>
    </xsl:template>

    <!-- tables -->
    <xsl:template match="table">
        <xsl:call-template name="heading"/>
        <table class="report">
            <xsl:for-each select="table-header">
                <tr>
                    <xsl:for-each select="table-cell">
                        <th><xsl:call-template name="cell"/></th>
                    </xsl:for-each>
                </tr>
            </xsl:for-each>
            <xsl:for-each select="table-data">
                <tr>
                    <xsl:if test="@summary = 'true'">
                        <xsl:attribute name="class">selected</xsl:attribute>
                    </xsl:if>
                    <xsl:for-each select="table-cell">
                        <td><xsl:call-template name="cell"/></td>
                    </xsl:for-each>
                </tr>
            </xsl:for-each>
        </table>
    </xsl:template>

    <xsl:template name="cell">
        <xsl:choose>
            <xsl:when test="@type = 'link' or @type = 'find-host-link'">
                <xsl:value-of select="." disable-output-escaping="yes"/>
            </xsl:when>
            <xsl:otherwise>
                <xsl:value-of select="."/>
            </xsl:otherwise>
        </xsl:choose>
    </xsl:template>

    <!-- charts: one row a label, one bar a layer -->
    <xsl:template match="chart">
        <xsl:call-template name="heading"/>
        <xsl:variable name="max">
            <xsl:for-each select="chart-layer/chart-item">
                <xsl:sort select="." data-type="number" order="descending"/>
                <xsl:if test="position() = 1"><xsl:value-of select="."/></xsl:if>
            </xsl:for-each>
        </xsl:variable>
        <table class="report">
            <xsl:if test="count(chart-layer) &gt; 1">
                <tr>
                    <th/>
                    <xsl:for-each select="chart-layer">
                        <th colspan="2"><xsl:value-of select="@label"/></th>
                    </xsl:for-each>
                </tr>
            </xsl:if>
            <xsl:for-each select="chart-header/chart-label">
                <xsl:variable name="i" select="position()"/>
                <tr>
                    <td><xsl:value-of select="."/></td>
                    <xsl:for-each select="../../chart-layer">
                        <xsl:variable name="value" select="chart-item[$i]"/>
                        <td><xsl:value-of select="$value"/></td>
                        <td style="width: 200px">
                            <xsl:if test="number($max) &gt; 0 and number($value) &gt; 0">
                                <div class="bar" style="width: {round(200 * number($value) div number($max))}px"/>
                            </xsl:if>
                        </td>
                    </xsl:for-each>
                </tr>
            </xsl:for-each>
        </table>
    </xsl:template>

    <xsl:template match="no-report">
        <p>Select a report.</p>
    </xsl:template>

    <!-- domain tree -->
    <xsl:template match="tree">
        <h2>Domains</h2>
        <ul>
            <xsl:apply-templates select="tree-node | tree-leaf"/>
        </ul>
    </xsl:template>

    <xsl:template match="tree-node | tree-leaf">
        <li>
            <xsl:if test="@selected = 'true'">
                <xsl:attribute name="class">selected</xsl:attribute>
            </xsl:if>
            <xsl:if test="self::tree-node">
                <a href="domains.html?id={@info}&amp;collapse={not(@collapsed = 'true')}">
                    <xsl:choose>
                        <xsl:when test="@collapsed = 'true'">[+]</xsl:when>
                        <xsl:otherwise>[-]</xsl:otherwise>
                    </xsl:choose>
                </a>
                <xsl:text> </xsl:text>
            </xsl:if>
            <a href="page.html?id={@info}"><xsl:value-of select="@label"/></a>
            <xsl:if test="tree-node | tree-leaf">
                <ul>
                    <xsl:apply-templates select="tree-node | tree-leaf"/>
                </ul>
            </xsl:if>
        </li>
    </xsl:template>

    <!-- about page -->
    <xsl:template match="about">
        <h2>About</h2>
        <table class="report">
            <xsl:for-each select=".//about-leaf">
                <tr>
                    <td><xsl:value-of select="../@name"/></td>
                    <td><xsl:value-of select="."/></td>
                </tr>
            </xsl:for-each>
        </table>
    </xsl:template>

    <!-- scheduled reporting page -->
    <xsl:template match="page">
        <h2>Scheduled reporting</h2>
        <xsl:for-each select="body">
            <p><xsl:value-of select="@data-status-message"/></p>
            <p><xsl:value-of select="@data-email-format | @data-format-message"/></p>
            <xsl:if test="@data-mail-server-not-configured = 'true'">
                <p>The e-mail server is not configured.</p>
            </xsl:if>
        </xsl:for-each>
    </xsl:template>

    <!-- errors -->
    <xsl:template match="error">
        <h2><xsl:value-of select="@title"/></h2>
        <xsl:for-each select="error-item[@name = 'reason' or @name = 'message']">
            <p><xsl:value-of select="."/></p>
        </xsl:for-each>
    </xsl:template>
</xsl:stylesheet>
