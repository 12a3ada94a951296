<?xml version="1.0" encoding="UTF-8"?>
<!--
	Turns a published incident into a Java Client transaction.
	An open incident gives an add transaction, a closed one gives a <suppressed> reason
	(delete_xpath posts its del), and a document with no incident gives nothing.
-->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
		xmlns:mro="http://www.mro.com/mx/integration" exclude-result-prefixes="mro">
	<xsl:output method="xml" indent="no"/>

	<xsl:template match="/">
		<xsl:apply-templates select="(//mro:INCIDENT)[1]"/>
	</xsl:template>

	<xsl:template match="mro:INCIDENT[mro:STATUS='CLOSED']">
		<suppressed>Incident <xsl:value-of select="mro:TICKETID"/> is closed</suppressed>
	</xsl:template>

	<xsl:template match="mro:INCIDENT">
		<transaction id="1">
			<header>
				<method>add</method>
				<subclass>action</subclass>
			</header>
			<data>
				<incident_id><xsl:value-of select="mro:TICKETID"/></incident_id>
				<summary><xsl:value-of select="mro:DESCRIPTION"/></summary>
				<status><xsl:value-of select="mro:STATUS"/></status>
				<owner><xsl:value-of select="mro:OWNER"/></owner>
				<owner_group><xsl:value-of select="mro:OWNERGROUP"/></owner_group>
			</data>
		</transaction>
	</xsl:template>
</xsl:stylesheet>
