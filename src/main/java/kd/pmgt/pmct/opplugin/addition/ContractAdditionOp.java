/*
 * On audit of a contract supplement agreement, this code adds the agreement's supplement amounts
 * onto the linked contract's running totals and writes the changes into the contract's
 * bill-of-quantities listings. onPreparePropertys makes sure header, entry and sub-entry fields
 * are loaded, onAddValidators attaches ContractAdditionValidator, and beginOperationTransaction
 * updates all affected contracts and saves them in one batch. reverseWritingToContract overrides
 * the parent's hook: it reloads the full agreement by pay direction, and for each card entry first
 * creates new non-detail listings in a shared map, then updates or creates detail listings that
 * may point at them. Updated listings are written with one update call and new ones with one save.
 */
package kd.pmgt.pmct.opplugin.addition;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmgt.pmbs.common.enums.PayDirectionEnum;
import kd.pmgt.pmbs.common.enums.StatusEnum;
import kd.pmgt.pmbs.common.utils.NumberHelper;
import kd.pmgt.pmbs.common.utils.TypeUtils;
import kd.pmgt.pmct.business.helper.ContractListHelper;
import kd.pmgt.pmct.opplugin.AbstractReverseWritingPmctContractOp;

/**
 * 合同增补协议审核
 */
public class ContractAdditionOp extends AbstractReverseWritingPmctContractOp {

    /**
     * Entity key of the listing records; the listing methods load and create that same entity
     * through the literal key.
     */
    public static final String PMCT_CONTRACTLIST = "pmct_contractlist";
    /**
     * Comma-joined names of the contract fields that the audit step reads or writes: the two
     * cumulative supplement totals, the two contract totals, the pay direction and the average tax
     * rate.
     */
    private static  String selector = String.join(",",
            "totaladditionamount",
            "totaladditionoftaxamt",
            "totalamount",
            "totaloftaxamount",
            "paydirection",
            "lstavgtaxrate"
    );
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e)
    {
        // Keys added to this list are loaded onto the entities the later events receive, so a
        // header, entry or sub-entry field read below needs to appear here unless the entity is
        // reloaded from the database first.
        List<String> fields = e.getFieldKeys();
        //单据头
        fields.add("contract");
        fields.add("creator");
        fields.add("createtime");
        fields.add("billno");
        fields.add("billname");
        fields.add("addamount");
        fields.add("budgetitem");
        fields.add("addamountoftax");
        //选择了多个税率标识
        fields.add("ismultirate");
        //分录
        fields.add("cardentry");
        // newlistingid becomes the id of a listing created on audit and is the key into
        // newListingMap; superlistingid names the parent listing, which may itself be created by
        // the same agreement.
        fields.add("superlistingid");//上级工程量清单
        fields.add("newlistingid");//增补的工程量清单
        // 类型
        fields.add("subaddtype");
        //单据体
        fields.add("listnumber");
        fields.add("listname");
        //增补项目数量
        fields.add("qty");
        fields.add("price");
        fields.add("currency");
        fields.add("subtaxrate");
        fields.add("rateobj");
        fields.add("materiel");
        fields.add("measureunit");
        fields.add("qty");
        fields.add("price");
        fields.add("amount");
        //上级工程量清单
        fields.add("parentlisting");
        //工程量清单系统编码
        fields.add("sysnum");
        //工程量清单预算科目
        fields.add("listingbudgetitem");
        //增补金额（含税）
        fields.add("changeamountoftax");
        //含税金额
        fields.add("oftax");
        // cmptype is loaded with the other sub-entry fields.
        fields.add("cmptype");
    }

    @Override
    public void onAddValidators(final AddValidatorsEventArgs addValidatorsEventArgs) {
        // The parent's validators are registered first, then ContractAdditionValidator is added to
        // them.
        super.onAddValidators(addValidatorsEventArgs);
        addValidatorsEventArgs.addValidator(new ContractAdditionValidator());
    }
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // The parent's transaction step runs before the contract totals are changed.
        super.beginOperationTransaction(e);
        String operationKey = e.getOperationKey();
        DynamicObject[] bills = e.getDataEntities();
        // Contract totals change only on audit; any other operation key leaves the contracts as
        // they are.
        if (operationKey.equals("audit")) {
            // Keyed by the contract's primary key as a string, so that several agreements in one
            // batch that point at the same contract all add onto a single loaded object.
            Map<String, DynamicObject> contractMap = new HashMap<>(16);
            Set<Long> contractIds = new HashSet<>();
            //查询合同
            for (DynamicObject dataEntity : e.getDataEntities()) {
                DynamicObject contract = dataEntity.getDynamicObject("contract");
                if (contract != null) {
                    // Collecting ids in a set loads each contract once, even when many agreements
                    // share it; agreements without a contract are skipped.
                    contractIds.add(Long.parseLong(contract.getPkValue().toString()));
                }
            }
            if (contractIds.size() > 0) {
                //从数据库中拿到合同信息
                DynamicObject[] contracts = BusinessDataServiceHelper.load(contractIds.toArray(), EntityMetadataCache.getDataEntityType("pmct_contracttpl"));
                for (DynamicObject contract : contracts) {
                    contractMap.put(contract.getPkValue().toString(), contract);
                }
                for (DynamicObject bill : bills) {
                    DynamicObject contract = bill.getDynamicObject("contract");
                    if (contract != null) {
                        // The pay direction on the bill's contract reference chooses which
                        // agreement entity is used to reload the bill.
                        String payDirection = contract.getString("paydirection");
                        if (StringUtils.equals(payDirection, PayDirectionEnum.IN.getValue())) {
                            // Reloading the whole bill makes fields outside the prepared list,
                            // such as avgtaxrate, readable below.
                            bill = BusinessDataServiceHelper.loadSingle(bill.getPkValue(), EntityMetadataCache.getDataEntityType("pmct_inaddagreement"));
                        } else {
                            bill = BusinessDataServiceHelper.loadSingle(bill.getPkValue(), EntityMetadataCache.getDataEntityType("pmct_outaddagreement"));
                        }
                        String contractId = contract.getPkValue().toString();
                        // A contract id that the batch load did not return is skipped, and no
                        // totals change for that bill.
                        if (contractMap.containsKey(contractId)) {
                            contract = contractMap.get(contractId);
                            //增补合同累计金额 无税
                            BigDecimal totalAdditionAmount = contract.getBigDecimal("totaladditionamount");
                            //增补合同累计金额 含税
                            BigDecimal totalAdditionOfTaxAmount = contract.getBigDecimal("totaladditionoftaxamt");
                            //合同金额（无税）
                            BigDecimal totalAmount = contract.getBigDecimal("totalamount");
                            //合同金额（含税）
                            BigDecimal totalOfTaxAmount = contract.getBigDecimal("totaloftaxamount");

                            // Example: a contract with totalamount 1000 and totaloftaxamount 1130,
                            // and an agreement with addamount 100 and addamountoftax 113, ends
                            // with 1100 and 1243; each cumulative supplement total also grows by
                            // 100 and 113.
                            BigDecimal additionAmount = bill.getBigDecimal("addamount");
                            BigDecimal additionAmountOfTax = bill.getBigDecimal("addamountoftax");
                            contract.set("totaladditionamount", totalAdditionAmount.add(additionAmount));
                            contract.set("totaladditionoftaxamt", totalAdditionOfTaxAmount.add(additionAmountOfTax));
                            contract.set("totalamount", totalAmount.add(additionAmount));
                            contract.set("totaloftaxamount", totalOfTaxAmount.add(additionAmountOfTax));
                            boolean isMultiRate = bill.getBoolean("ismultirate");
                            // Only when the agreement uses several tax rates is the contract's
                            // lstavgtaxrate replaced by the agreement's avgtaxrate; otherwise the
                            // contract keeps its rate.
                            if (isMultiRate) {
                                contract.set("lstavgtaxrate", bill.get("avgtaxrate"));
                            }
                            // The object taken from the map is changed in place, so a second
                            // agreement on the same contract adds to the first: supplements of 100
                            // and 50 raise totalamount by 150.
                            contractMap.put(contractId, contract);
                        }
                    }
                }
            }
            //保存合同
            if (!contractMap.isEmpty()) {
                // All touched contracts are saved in one call within the operation's transaction.
                SaveServiceHelper.save(contractMap.values().toArray(new DynamicObject[0]));
            }
        }
    }

    @Override
    public void reverseWritingToContract(String operationKey, DynamicObject dataEntity)
    {
        // Entities not yet read from the database return at once, so only stored agreements write
        // to listings.
        boolean isFromDb = dataEntity.getDataEntityState().getFromDatabase();
        if (!isFromDb) {
            return;
        }
        // The contract supplies the pay direction and the id stamped on every listing created
        // below.
        DynamicObject contract = dataEntity.getDynamicObject("contract");
        String payDirection = contract.getString("paydirection");
        if (StringUtils.equals(payDirection, PayDirectionEnum.IN.getValue())) {
            // The agreement is reloaded in full from the entity for its pay direction, so card
            // entries, sub-entries and fields not in the prepared list are all present.
            dataEntity = BusinessDataServiceHelper.loadSingle(dataEntity.getPkValue(), EntityMetadataCache.getDataEntityType("pmct_inaddagreement"));
        } else {
            dataEntity = BusinessDataServiceHelper.loadSingle(dataEntity.getPkValue(), EntityMetadataCache.getDataEntityType("pmct_outaddagreement"));
        }
        // Listings change only on audit.
        if(operationKey.equals("audit"))
        {
            // Each card entry holds an entryentity sub-entry collection; sub-entries read
            // listmodelid from this entry through getParent.
            DynamicObjectCollection cardEntry = (DynamicObjectCollection) dataEntity.get("cardentry");
            List<DynamicObject> listUpdateList = new ArrayList<>();
            List<DynamicObject> listaddList = new ArrayList<>();
            for (DynamicObject cardEntryRow : cardEntry) {
                DynamicObjectCollection subentrys = (DynamicObjectCollection) cardEntryRow.get("entryentity");
                // A fresh map per card entry means a detail row can find a new parent only among
                // non-detail listings created from the same entry.
                Map<String, DynamicObject> newListingMap = new HashMap<>(16);
                //先将非明细行工程量清单添加
                this.addNotDetailListing(dataEntity, contract, subentrys, listaddList, newListingMap);
                //变化工程量明细行清单数据更新添加
                this.addListingByChangeType(dataEntity, contract, subentrys, listUpdateList, listaddList, newListingMap);
            }
            if (!listUpdateList.isEmpty()) {
                // Existing listings, including parents changed through ContractListHelper, are
                // written in one update call.
                SaveServiceHelper.update(listUpdateList.toArray(new DynamicObject[listUpdateList.size()]));
            }

            if (!listaddList.isEmpty())
            {
                //新增的工程量清单
                SaveServiceHelper.save(listaddList.get(0).getDataEntityType(), listaddList.toArray());
            }
        }
    }

    /**
     * 变化工程量明细行清单数据更新添加
     * @param dataEntity
     * @param contract
     * @param subentrys
     * @param listUpdateList
     * @param listaddList
     * @param newListingMap
     */
    protected void addListingByChangeType(DynamicObject dataEntity, DynamicObject contract, DynamicObjectCollection subentrys, List<DynamicObject> listUpdateList, List<DynamicObject> listaddList, Map<String, DynamicObject> newListingMap) {
        // subaddtype decides the action: 0 adjusts the quantity of an existing listing, 1 records
        // an affected quantity and a new tax-inclusive unit price on an existing listing, and 2
        // creates a new leaf listing. Type 3 is handled by addNotDetailListing, and other values
        // fall through with no effect.
        for (int k = 0; k < subentrys.size(); k++) {
            DynamicObject subEntry = subentrys.get(k);
            int changeType = TypeUtils.nullToInt(subEntry.get("subaddtype"));
            if (changeType == 0) {

                DynamicObject listing = (DynamicObject) subEntry.get("listid");
                if (listing != null) {
                    // The listing is reloaded from the database so the cumulative fields below add
                    // onto stored values, not onto the sub-entry's reference copy.
                    listing = BusinessDataServiceHelper.loadSingle(listing.getPkValue(), EntityMetadataCache.getDataEntityType("pmct_contractlist"));
                    listing.set("ischanged", Boolean.TRUE);
                    listing.set("enable", 1);
                    //本次 + 累计   = 累计 变化工程量
                    double changeqty = TypeUtils.StringToDouble(listing.get("changeqty"));
                    // Example: a stored changeqty of 5 plus a row changeqty of 3 gives 8; with qty
                    // 100, totalqty then becomes 108.
                    changeqty = changeqty + TypeUtils.StringToDouble(subEntry.get("changeqty"));
                    listing.set("changeqty", changeqty);

                    //当前的含税 变更金额
                    BigDecimal curChangedTaxAmount = (BigDecimal) subEntry.get("changeamountoftax");
                    //变更含税金额，使用上次的即可
                    BigDecimal changedTaxAmount = (BigDecimal) listing.get("chgoftaxamount");
                    // chgoftaxamount and lstoftaxamount both grow by the row's tax-inclusive
                    // change; the first holds only changes, the second the full latest
                    // tax-inclusive amount.
                    listing.set("chgoftaxamount", changedTaxAmount.add(curChangedTaxAmount));
                    //总数量 = 变化量 + 原数量
                    double totalQty =  TypeUtils.StringToDouble(listing.get("qty")) + changeqty;
                    listing.set("totalqty", totalQty);
                    //上次含税 金额 + 此次的含税金额
                    BigDecimal lastTotalChangedTaxAmount = listing.getBigDecimal("lstoftaxamount");
                    BigDecimal totalChangedTaxAmount = lastTotalChangedTaxAmount.add(curChangedTaxAmount);
                    listing.set("lstoftaxamount", totalChangedTaxAmount);
                    //税率 taxrate
                    BigDecimal taxrate = subEntry.getBigDecimal("subtaxrate");
                    DynamicObject currency = dataEntity.getDynamicObject("currency");
                    // Rounding of the tax-exclusive amount follows the header currency's price
                    // precision, or 10 places when the agreement has no currency.
                    int pricePrecision = currency != null ? currency.getInt("priceprecision") : 10;
                    //无税金额
                    BigDecimal curChangedAmount = NumberHelper.divide(curChangedTaxAmount,
                            BigDecimal.ONE.add(taxrate.divide(new BigDecimal("100"))),
                            pricePrecision, RoundingMode.HALF_UP);
                    //最新的无税金额  最新的无税金额= 原无税金额(除第一次之外是原始的 原无税金额) + 本次增加的清单增补的无税金额  ps：增补通过的时候
                    listing.set("latestamount", subEntry.getBigDecimal("amount").add(curChangedAmount));
                    //最新的含税单价 = 最新含税总价/ 最新的数量

                    if (BigDecimal.ZERO.compareTo(BigDecimal.valueOf(totalQty)) != 0) {
                        // Example: lstoftaxamount 1243 over totalqty 108 gives avgtaxprice
                        // 11.5092592593, rounded half-up to 10 places.
                        BigDecimal avgTaxPrice = NumberHelper.divide(totalChangedTaxAmount, BigDecimal.valueOf(totalQty), 10, RoundingMode.HALF_UP);
                        listing.set("avgtaxprice", avgTaxPrice);
                    }
                    listUpdateList.add(listing);
                    //如果有上级  则 上级的变更金额必须加上本次变更金额
                    DynamicObject parentListing = listing.getDynamicObject("parent");
                    if (parentListing != null) {
                        // The helper receives the update list with both amounts, so the parent
                        // listing's changed amounts take in this row's change.
                        ContractListHelper.updateContractParentDataOnAudit(listUpdateList, parentListing, curChangedTaxAmount,
                                curChangedAmount);
                    }
                }
            } else if (changeType == 1) {
                DynamicObject listing = (DynamicObject) subEntry.get("listid");
                if (listing != null) {
                    listing = BusinessDataServiceHelper.loadSingle(listing.getPkValue(), EntityMetadataCache.getDataEntityType("pmct_contractlist"));
                    listing.set("ischanged", Boolean.TRUE);
                    listing.set("enable", 1);
                    //本次 + 累计   = 累计 变化工程量
                    BigDecimal effectQty = subEntry.getBigDecimal("affectedqty");
                    BigDecimal lastChangedEffectQty = listing.getBigDecimal("chgeffectqty");
                    // chgeffectqty accumulates the affected quantity across agreements; qty and
                    // totalqty are not changed for this type.
                    listing.set("chgeffectqty", effectQty.add(lastChangedEffectQty));
                    //当前含税单价
                    listing.set("curtaxprice", subEntry.getBigDecimal("changedpriceoftax"));
                    //当前的含税 变更金额
                    BigDecimal curChangedTaxAmount = subEntry.getBigDecimal("changeamountoftax");
                    //变更含税金额，使用上次的即可
                    BigDecimal changedTaxAmount = (BigDecimal) listing.get("chgoftaxamount");
                    listing.set("chgoftaxamount", changedTaxAmount.add(curChangedTaxAmount));

                    //本次含税 金额 + 此次的含税金额
                    BigDecimal lastTotalChangedTaxAmount = listing.getBigDecimal("lstoftaxamount");
                    BigDecimal totalChangedTaxAmount = lastTotalChangedTaxAmount.add(curChangedTaxAmount);
                    listing.set("lstoftaxamount", totalChangedTaxAmount);

                    //税率 taxrate
                    BigDecimal taxrate = subEntry.getBigDecimal("subtaxrate");
                    DynamicObject currency = dataEntity.getDynamicObject("currency");
                    int pricePrecision = currency != null ? currency.getInt("priceprecision") : 10;
                    //无税金额
                    BigDecimal curChangedAmount = NumberHelper.divide(curChangedTaxAmount,
                            BigDecimal.ONE.add(taxrate.divide(new BigDecimal("100"))),
                            pricePrecision, RoundingMode.HALF_UP);
                    //最新的无税金额  最新的无税金额= 原无税金额(除第一次之外是原始的 原无税金额) + 本次增加的清单增补的无税金额  ps：增补通过的时候
                    listing.set("latestamount", subEntry.getBigDecimal("amount").add(curChangedAmount));
                    //此时的总数据为  累计数量
                    double totalQty = TypeUtils.StringToDouble(listing.get("totalqty"));
                    //最新的含税单价 = 最新含税总价/ 最新的数量
                    if (BigDecimal.ZERO.compareTo(BigDecimal.valueOf(totalQty)) != 0) {
                        BigDecimal avgTaxPrice = NumberHelper.divide(totalChangedTaxAmount, BigDecimal.valueOf(totalQty), 10, RoundingMode.HALF_UP);
                        listing.set("avgtaxprice", avgTaxPrice);
                    }

                    //如果有上级  则 上级的变更金额必须加上本次变更金额
                    DynamicObject parentListing = listing.getDynamicObject("parent");
                    if (parentListing != null) {
                        ContractListHelper.updateContractParentDataOnAudit(listUpdateList, parentListing, curChangedTaxAmount,
                                 curChangedAmount);

                    }
                    listUpdateList.add(listing);
                }
            } else if (changeType == 2) {
                //构建工程清单对象

                DynamicObject listing = new DynamicObject(EntityMetadataCache.getDataEntityType("pmct_contractlist"));
                listing.set("id", subEntry.get("newlistingid"));
                listing.set("isaddnew", Boolean.TRUE);
                //所属工程清单 上级
                listing.set("listparentid", subEntry.getString("superlistingid"));
                listing.set("number", subEntry.get("listnumber"));
                listing.set("name", subEntry.get("listname"));
                if (subEntry.get("measureunit") != null) {
                    listing.set("measureunit", subEntry.getDynamicObject("measureunit").getPkValue());
                }
                listing.set("qty", subEntry.get("qty"));
                // A new listing starts with totalqty equal to qty; taxprice, avgtaxprice and
                // curtaxprice all start at the row's priceoftax, lstoftaxamount at oftax and
                // latestamount at amount.
                listing.set("totalqty", subEntry.get("qty"));
                listing.set("price", subEntry.get("price"));
                listing.set("amount", subEntry.get("amount"));
                //subtaxrate
                listing.set("taxrate", subEntry.get("subtaxrate"));
                listing.set("rateobj", subEntry.get("rateobj"));
                listing.set("tax", subEntry.get("tax"));
                listing.set("taxprice", subEntry.get("priceoftax"));
                listing.set("avgtaxprice", subEntry.get("priceoftax"));
                //当前含税单价
                listing.set("curtaxprice", subEntry.get("priceoftax"));

                listing.set("oftax", subEntry.get("oftax"));
                //上次含税金额
                listing.set("lstoftaxamount", subEntry.get("oftax"));
                //无税金额，即最新的无税总金额 = amount
                listing.set("latestamount", subEntry.get("amount"));
                //desc
                listing.set("desc", subEntry.get("remark"));
                //listingmodel
                DynamicObject parentnode = (DynamicObject)subEntry.getParent();
                listing.set("listingmodel",parentnode.get("listmodelid"));
                listing.set("contractid", contract.getPkValue().toString());
                listing.set("enable", 1);
                listing.set("status", StatusEnum.CHECKED.getValue());
                // A missing header currency leaves the listing's currency empty, as the precision
                // lookups above allow for.
                listing.set("currency", dataEntity.getDynamicObject("currency") == null ? null : dataEntity.getDynamicObject("currency").getPkValue());
                listing.set("isleaf", Boolean.TRUE);
                if (subEntry.get("materiel") != null) {
                    listing.set("material", subEntry.getDynamicObject("materiel").getPkValue());
                }
                // Level rules: under an existing listing the level is one more than that listing's
                // (parent level 2 gives 3); under a non-detail listing created in this agreement
                // it is one more than that new listing's level; with no parent it is 1 and parent
                // is cleared.
                if (subEntry.getDynamicObject("parentlisting") != null) {
                    //存在上级清单
                    listing.set("level", subEntry.getDynamicObject("parentlisting").getInt("level") + 1);
                    listing.set("parent", subEntry.getDynamicObject("parentlisting").getPkValue());
                } else {
                    if (subEntry.get("superlistingid") != null && subEntry.getLong("superlistingid") != 0) {
                        // 上级为本次增补的非明细清单
                        DynamicObject superListing = newListingMap.get(String.valueOf(
                                subEntry.getLong("superlistingid")
                        ));
                        listing.set("level", superListing.getInt("level")+1);
                        listing.set("parent", subEntry.getLong("superlistingid"));
                    }else{
                        // 最上级的层级 为1
                        listing.set("level", 1);
                        listing.set("parent", null);
                    }
                }
                //工程量清单系统编码
                listing.set("sysnumber", subEntry.getString("sysnum"));
                String payDirection = contract.getString("paydirection");
                //工程量清单预算科目
                listing.set("listingbudgetitem", subEntry.getDynamicObject("listingbudgetitem"));
                listing.set("paydirection", payDirection);
                //如果是上级清单的变更，则上级清单的变更金额需要更新

                //是否有上级工程量清单
                DynamicObject parentListing = subEntry.getDynamicObject("parentlisting");

                listaddList.add(listing);
                // Only a new leaf under an existing listing passes its full oftax and amount
                // upward as the change; a leaf under a listing created in this agreement adds
                // nothing to parents here.
                if (parentListing != null) {
                    //最新的含税 金额
                    BigDecimal curChangedTaxAmount = subEntry.getBigDecimal("oftax");
                    BigDecimal curChangedAmount = subEntry.getBigDecimal("amount");
                    ContractListHelper.updateContractParentDataOnAudit(listUpdateList, parentListing, curChangedTaxAmount,
                            curChangedAmount);
                }
            }
        }
    }

    /**
     * 增补的非工程现明细清单
     * @param dataEntity
     * @param contract
     * @param subentrys
     * @param listaddList
     * @param newListingMap
     */
    protected void addNotDetailListing(DynamicObject dataEntity, DynamicObject contract, DynamicObjectCollection subentrys, List<DynamicObject> listaddList, Map<String, DynamicObject> newListingMap) {
        // Collects new listings whose parent is not an existing listing; their level is set after
        // the loop, once every type 3 row of this entry is in newListingMap.
        List<DynamicObject> updateLevelList = new ArrayList<>(10);
        //处理增补非工程量明细清单数据
        for (int k = 0; k < subentrys.size(); k++) {
            DynamicObject subEntry = subentrys.get(k);
            int changeType = TypeUtils.nullToInt(subEntry.get("subaddtype"));
            // Only type 3 rows, new non-detail listings, are built here; other types are left to
            // addListingByChangeType.
            if (changeType == 3) {
                //构建工程清单对象
                DynamicObject listing = new DynamicObject(EntityMetadataCache.getDataEntityType("pmct_contractlist"));
                listing.set("id", subEntry.get("newlistingid"));
                listing.set("isaddnew", Boolean.TRUE);
                //非工程量单项的新增，则不是叶子节点
                listing.set("isleaf", Boolean.FALSE);
                //上级清单父id
                listing.set("listparentid", subEntry.get("superlistingid"));
                //上级清单关联
                listing.set("parent", subEntry.get("superlistingid"));
                if (subEntry.getDynamicObject("parentlisting") != null) {
                    // With an existing parent listing the level is known at once, for example
                    // parent level 1 gives 2.
                    listing.set("level", subEntry.getDynamicObject("parentlisting").getInt("level") + 1);
                } else {
                    //为空   后续再添加
                    updateLevelList.add(listing);
                }
                listing.set("number", subEntry.get("listnumber"));
                listing.set("name", subEntry.get("listname"));
                listing.set("amount", subEntry.get("amount"));
                listing.set("tax", subEntry.get("tax"));
                listing.set("oftax", subEntry.get("oftax"));
                //lstoftaxamount
                listing.set("lstoftaxamount", subEntry.get("oftax"));
                //desc
                listing.set("desc", subEntry.get("remark"));
                //listingmodel
                DynamicObject parentnode = (DynamicObject)subEntry.getParent();
                listing.set("listingmodel",parentnode.get("listmodelid"));
                listing.set("contractid", contract.getPkValue().toString());
                listing.set("enable", 1);
                listing.set("status", StatusEnum.CHECKED.getValue());
                listing.set("currency", dataEntity.getDynamicObject("currency") == null ? null : dataEntity.getDynamicObject("currency").getPkValue());
                //工程量清单系统编码
                listing.set("sysnumber", subEntry.getString("sysnum"));
                String payDirection = contract.getString("paydirection");
                //支出合同 才有工程量清单科目
                if(StringUtils.equals(payDirection,PayDirectionEnum.OUT.getValue()))
                {
                    //工程量清单预算科目
                    listing.set("listingbudgetitem", subEntry.getDynamicObject("listingbudgetitem"));
                }
                listing.set("paydirection", payDirection);
                listaddList.add(listing);

                // Registered under the newlistingid string so that child rows in this entry can
                // find this listing and read its level.
                newListingMap.put(subEntry.get("newlistingid").toString(), listing);
            }
        }

        // The second pass lets a row point at a type 3 parent that appears later in the
        // sub-entries; a listing with no parent id, or an id of 0, becomes level 1.
        for (DynamicObject listing : updateLevelList) {
            //假如parentlisting不存在，有可能存在上级增补的给子清单的明细数据 该明细行已存储
            if (listing.get("listparentid") != null
                    && listing.getLong("listparentid") != 0) {
                DynamicObject parent = newListingMap.get(String.valueOf(listing.getLong("listparentid")));
                // Example: a new parent at level 1 gives this listing level 2.
                listing.set("level", parent.getInt("level")+1);
            }else{
                listing.set("level", 1);
            }
        }
    }

    /**
     * Groups the given listings by their parent's primary key, recomputes totals down from each
     * level-1 parent through updateListing, marks every listing that has children as a non-leaf,
     * and saves the whole array.
     */
    private void updateParentListingData(DynamicObject[] listings) {
        Map<Object,Set<DynamicObject>> sonMap = new HashMap<>();
        Map<Object,DynamicObject> keyObjectMap = new HashMap<>(listings.length);
        for (DynamicObject listing : listings)
        {
            DynamicObject parent = listing.getDynamicObject("parent");
            if(parent!=null){
                Set<DynamicObject> sonSet = sonMap.get(parent.getPkValue());
                if(sonSet==null){
                    sonSet = new HashSet<>();
                    sonMap.put(parent.getPkValue(),sonSet);
                }
                sonSet.add(listing);
            }
            keyObjectMap.put(listing.getPkValue(),listing);
        }
        Iterator<Object> iterator = sonMap.keySet().iterator();
        while (iterator.hasNext())
        {
            // Parents are looked up among the given listings, so each parent key is expected to
            // belong to one of them.
            DynamicObject listing = keyObjectMap.get(iterator.next());
            // Recursion starts only at level-1 parents; deeper parents are reached through their
            // ancestors' child sets.
            if(listing.getInt("level")==1){
                updateListing(listing,sonMap);
            }
            // Any listing that has at least one child is marked as a non-leaf, whatever its level.
            listing.set("isleaf", Boolean.FALSE);
        }
        SaveServiceHelper.save(listings);
    }

    /**
     * Returns a listing's tax-inclusive total: a listing without children returns its own
     * lstoftaxamount, and a parent returns the recursive sum of its children's totals.
     */
    private BigDecimal updateListing(DynamicObject listing,Map<Object,Set<DynamicObject>> sonMap)
    {
        BigDecimal totalOfTaxAmt = listing.getBigDecimal("lstoftaxamount");
        BigDecimal sumOfSonAmt = BigDecimal.ZERO;
        Set<DynamicObject> sonSet = sonMap.get(listing.getPkValue());
        if(sonSet!=null){
            for (DynamicObject sonListing : sonSet)
            {
                BigDecimal sonTotalOfTaxAmt = updateListing(sonListing,sonMap);
                sumOfSonAmt = sumOfSonAmt.add(sonTotalOfTaxAmt);
            }
            // When the sum differs, the parent takes it as lstoftaxamount and chgoftaxamount
            // becomes sum minus amount; example: children 60 and 70, stored 120 and amount 100
            // give 130 and 30. An equal sum leaves the listing unchanged.
            if(totalOfTaxAmt.compareTo(sumOfSonAmt)!=0){
                totalOfTaxAmt = sumOfSonAmt;
                listing.set("lstoftaxamount",totalOfTaxAmt);
                BigDecimal amount = listing.getBigDecimal("amount");
                listing.set("chgoftaxamount",totalOfTaxAmt.subtract(amount));
                listing.set("ischanged", Boolean.TRUE);
            }
        }
        // The returned value is what the caller one level up adds into its own sum.
        return totalOfTaxAmt;
    }
}
