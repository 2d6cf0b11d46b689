package com.google.zxing;

import java.util.Hashtable;

/**
 * Enumerates barcode formats known to this package.
 *
 */
public final class BarcodeFormat {

  /**
   * Must stay declared above the constants: static fields initialize in textual order, and each
   * constructor puts itself here, so a later declaration would leave it null and the first
   * constant would throw.
   */
  private static final Hashtable registry = new Hashtable();

  /**
   * QR Code 2D barcode format.
   */
  public static final BarcodeFormat QR_CODE = new BarcodeFormat("QR_CODE");

  /**
   * DataMatrix 2D barcode format.
   */
  public static final BarcodeFormat DATA_MATRIX = new BarcodeFormat("DATA_MATRIX");

  /**
   * UPC-E 1D format.
   */
  public static final BarcodeFormat UPC_E = new BarcodeFormat("UPC_E");

  /**
   * UPC-A 1D format.
   */
  public static final BarcodeFormat UPC_A = new BarcodeFormat("UPC_A");

  /**
   * EAN-8 1D format.
   */
  public static final BarcodeFormat EAN_8 = new BarcodeFormat("EAN_8");

  /**
   * EAN-13 1D format.
   */
  public static final BarcodeFormat EAN_13 = new BarcodeFormat("EAN_13");

  /**
   * UPC/EAN extension format. Not a stand-alone format.
   */
  public static final BarcodeFormat UPC_EAN_EXTENSION = new BarcodeFormat("UPC_EAN_EXTENSION");

  /**
   * CODE_128 1D format.
   */
  public static final BarcodeFormat CODE_128 = new BarcodeFormat("CODE_128");

  /**
   * CODE_39 1D format.
   */
  public static final BarcodeFormat CODE_39 = new BarcodeFormat("CODE_39");

  /**
   * CODE_93 1D format.
   */
  public static final BarcodeFormat CODE_93 = new BarcodeFormat("CODE_93");

  /**
   * CODABAR 1D format.
   */
  public static final BarcodeFormat CODABAR = new BarcodeFormat("CODABAR");

  /**
   * ITF (Interleaved Two of Five) 1D format.
   */
  public static final BarcodeFormat ITF = new BarcodeFormat("ITF");

  /**
   * RSS_14 1D format.
   */
  public static final BarcodeFormat RSS14 = new BarcodeFormat("RSS14");

  /**
   * PDF417 format.
   */
  public static final BarcodeFormat PDF417 = new BarcodeFormat("PDF417");
  
  /**
   * RSS_EXPANDED 1D format.
   */
  public static final BarcodeFormat RSS_EXPANDED = new BarcodeFormat("RSS_EXPANDED");

  private final String name;

  /**
   * Only the constants above are ever built. Each one is registered under its name, and a repeated
   * name would replace the earlier entry.
   */
  private BarcodeFormat(String name) {
    this.name = name;
    registry.put(name, this);
  }

  /**
   * @return name of format, e.g. "QR_CODE"
   */
  public String getName() {
    return name;
  }

  /**
   * Gives the same text as getName, e.g. "QR_CODE".
   */
  public String toString() {
    return name;
  }

}
