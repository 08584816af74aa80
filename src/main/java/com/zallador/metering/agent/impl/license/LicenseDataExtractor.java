/*
 * Parses a license XML, given either as a file path or as the XML text itself, and keeps the
 * values of six known child elements of Component elements for reading through getters. The
 * constructor rejects null or empty input and then runs extractLicenseInfo at once, so a
 * constructed instance has already parsed the document. getLicenseDocument tries the input as a
 * file first and falls back to parsing it as a string. Parse failures and a wrong root element
 * surface as MeasurementException. isSaasDeployment derives a deployment flag from the parsed
 * customer name.
 */
package com.zallador.metering.agent.impl.license;

import com.zallador.metering.agent.MeasurementException;
import com.zallador.metering.agent.impl.util.StringUtils;
import com.zallador.metering.agent.logger.Logger;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.Locale;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class LicenseDataExtractor {

    private static final Logger LOG = new Logger(LicenseDataExtractor.class);

    /**
     * Matched case-insensitively, as a substring of the parsed customer name, by isSaasDeployment.
     */
    public static final String CUSTOMER_NAME_SAAS = "Software AG SaaS";

    /**
     * Required tag name of the document element; any other root aborts extraction.
     */
    private static final String ROOT_NODE = "ZallaDor_License";

    private static final String LICENSE_COMPONENT_TAG = "Component";
    private static final String LICENSE_KEY_PARAMETER = "LicenseKey";
    private static final String SERIAL_NUMBER_PARAMETER = "SerialNumber";
    private static final String CUSTOMER_ID_PARAMETER = "CustomerID";
    private static final String CUSTOMER_NAME_PARAMETER = "CustomerName";
    private static final String PRODUCT_CODE_PARAMETER = "ProductCode";
    private static final String PRICE_UNIT_PARAMETER = "PriceUnit";

    /**
     * Holds either a filesystem path or raw XML text; getLicenseDocument decides which by trying
     * the file parse first.
     */
    private final String licenseFileInfo;
    /**
     * Each of these values stays null if no matching non-blank child element is found. When
     * several Component elements carry the same child, the last one in document order wins,
     * because each assignment overwrites the previous one.
     */
    private String licenseKey;
    private String serialNumber;
    private String customerID;
    private String customerName;
    private String productCode;
    private String priceUnit;

    /**
     * Parsing happens eagerly here, so a malformed, unreadable or wrongly rooted license makes
     * construction fail with MeasurementException instead of leaving a half-filled object.
     */
    public LicenseDataExtractor(String licenseFileInfo) throws MeasurementException {
        if (StringUtils.isNullOrEmpty(licenseFileInfo)) {
            throw new MeasurementException("License file info should not be null or empty");
        }
        this.licenseFileInfo = licenseFileInfo;
        extractLicenseInfo();
    }

    public String getLicenseKey() {
        return licenseKey;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public String getCustomerID() {
        return customerID;
    }

    public String getCustomerName() {
        return customerName;
    }

    public String getProductCode() {
        return productCode;
    }

    public String getPriceUnit() {
        return priceUnit;
    }

    /**
     * Returns false when no CustomerName was parsed. Both sides are lowercased with Locale.ENGLISH
     * so the result does not depend on the default locale. The test is containment, not equality,
     * so a customer name that contains the constant with extra words around it, or in different
     * letter case, still counts.
     */
    public boolean isSaasDeployment() {
        if (customerName == null) {
            return false;
        }
        String thisCustomerName = customerName.toLowerCase(Locale.ENGLISH);
        String saasCustomerName = CUSTOMER_NAME_SAAS.toLowerCase(Locale.ENGLISH);
        return thisCustomerName.contains(saasCustomerName);
    }

    private void extractLicenseInfo() throws MeasurementException {
        try {
            Document document = getLicenseDocument();
            // Only the document element's tag is checked; the structure below it is not validated
            // beyond looking for Component elements.
            if (!document.getDocumentElement().getTagName().equals(ROOT_NODE)) {
                throw new MeasurementException(String.format("The provided license file is not structured as expected! " +
                        "Root node has to be : %s", ROOT_NODE));
            }

            // getElementsByTagName searches the whole tree, so Component elements at any depth are
            // read, not only direct children of the root.
            NodeList componentList = document.getElementsByTagName(LICENSE_COMPONENT_TAG);
            for (int i = 0; i < componentList.getLength(); i++) {
                Node node = componentList.item(i);
                NodeList componentChildren = node.getChildNodes();
                for (int j = 0; j < componentChildren.getLength(); j++) {
                    Node componentChild = componentChildren.item(j);
                    // getTextContent concatenates all descendant text, so a child with nested
                    // elements contributes their combined text. Whitespace-only text nodes between
                    // elements are skipped by the blank check below.
                    String textContent = componentChild.getTextContent();
                    // Skips null content and content made only of whitespace, so an empty or blank
                    // element never overwrites a value set from an earlier Component.
                    if (textContent != null && textContent.chars().anyMatch(c -> !Character.isWhitespace(c))) {
                        String textContentTrimmed = textContent.trim();
                        // One warning is logged for each value that needed trimming; for example '
                        // ABC ' is stored as 'ABC' and produces one warning.
                        if (!textContentTrimmed.equals(textContent)) {
                            LOG.warn("The provided license file contains leading/trailing whitespaces inside its elements' values. Removing the whitespaces.");
                        }
                        // Unknown element names, including the '#text' name of text nodes, fall to
                        // default and are ignored.
                        switch (componentChild.getNodeName()) {
                            case LICENSE_KEY_PARAMETER:
                                licenseKey = textContentTrimmed;
                                break;
                            case SERIAL_NUMBER_PARAMETER:
                                serialNumber = textContentTrimmed;
                                break;
                            case CUSTOMER_ID_PARAMETER:
                                customerID = textContentTrimmed;
                                break;
                            case CUSTOMER_NAME_PARAMETER:
                                customerName = textContentTrimmed;
                                break;
                            case PRODUCT_CODE_PARAMETER:
                                productCode = textContentTrimmed;
                                break;
                            case PRICE_UNIT_PARAMETER:
                                priceUnit = textContentTrimmed;
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
        } catch (ParserConfigurationException | SAXException | IOException e) {
            // Wraps parser-level failures so callers handle a single exception type; the cause is
            // kept.
            throw new MeasurementException("There was an issue reading the license XML", e);
        }
    }

    private Document getLicenseDocument() throws ParserConfigurationException, SAXException, IOException {
        DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
        // With these two features set, any document carrying a DOCTYPE declaration fails to parse.
        // setFeature throws ParserConfigurationException if the parser in use does not support a
        // feature.
        documentBuilderFactory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
        documentBuilderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
        try {
            // A missing file or a file that is not XML raises IOException or SAXException, which
            // triggers the string fallback. If the string parse also fails, that second exception
            // propagates to extractLicenseInfo.
            return documentBuilder.parse(new File(licenseFileInfo));
        } catch (SAXException | IOException e) {
            LOG.debug("The given licenseFileInfo is not a file. Trying to parse it as an XML string");
            return documentBuilder.parse(new InputSource(new StringReader(licenseFileInfo)));
        }
    }
}
