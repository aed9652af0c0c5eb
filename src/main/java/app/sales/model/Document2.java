package app.sales.model;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Mutable document header. lines starts as an empty raw List, so elements come back as Object and
 * need a cast.
 */
public class Document2 {

    public String series;
    public String number;
    public Date saleDate;
    public Date issueDate;
    // Kontrahent
    public String customerName;
    public String customerNip;
    public String customerAddress;
    public String customerPhone;
    // Uwagi
    public String note;

    // Suma
    public BigDecimal totalNet;
    public BigDecimal totalGross;

    // Płatność
    public String paymentMethod;
    public Date dueDate;

    // Pozycje
    public List lines = new ArrayList<>();
}
