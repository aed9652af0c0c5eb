/*
 * Instances carry no fields, so creating one records nothing beyond the object itself.
 */
package app.sales.model;

/**
 * Extra information row of a contractor (KTH_INFO_DODATK). The rows are only collected; no caller
 * reads their values, so none is kept.
 */
public class ContractorInfo {

    public ContractorInfo(int infoId, int customerId, String group, int groupNo, String value, int valueNo) {
    }
}
