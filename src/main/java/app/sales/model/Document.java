/*
 * Abstract base for sales documents, carrying an id, a DocumentType and a symbol. DocumentType
 * pairs each two-letter code with a label; its toString returns the code, and fromCode maps a
 * stored code back to its constant.
 */
package app.sales.model;

public abstract class Document {

    public enum DocumentType {
        tdFaktura("FV", "Faktura"),
        tdDokumentWZ("WZ", "Wydanie"),
        tdZamowienie("ZO", "Zamówienie"),
        tdKasaPrzyjmie("KP", "Kasa przyjmie"),
        tdFakturaNierozliczona("FN", "Faktura nierozliczona"),
        tdNieznany("NN", "Nieznany");
        private final String code;
        private final String label;
        DocumentType(String code, String label) {
            this.code = code;
            this.label = label;
        }
        @Override
        public String toString() {
            return code;
        }
        /**
         * Matches case-insensitively, so "fv" finds tdFaktura; an unknown or null code returns
         * null rather than tdNieznany.
         */
        public static DocumentType fromCode(String code){
            for(DocumentType tc : DocumentType.values()){
                if(tc.toString().equalsIgnoreCase(code)){
                    return tc;
                }
            }
            return null;
        }
    }

    public Integer documentId;
    public DocumentType documentType;
    public String symbol;

    public Document(int documentId, DocumentType documentType, String symbol) {
        this.documentId = documentId;
        this.documentType = documentType;
        this.symbol = symbol;
    }
}
