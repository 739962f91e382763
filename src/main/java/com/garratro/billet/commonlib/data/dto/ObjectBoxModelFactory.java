/*
 * Builds the ObjectBox schema for the local store and returns a store builder that carries it.
 * createModel first calls buildSchemaBytes, which walks one ModelBuilder through 33 entity blocks
 * and serializes the result to bytes. Each block names its columns with a type code, an id/uid
 * pair and optional flags. Those bytes become the BoxStoreBuilder constructor argument, and
 * createModel then registers one EntityInfo constant per schema entity, in the same order as the
 * blocks. Each call rebuilds the model from scratch and returns the builder without building a
 * store.
 */
package com.garratro.billet.commonlib.data.dto;

import com.garratro.billet.commonlib.data.dtotrain.TrainPersonEntityInfo;

import io.objectbox.BoxStoreBuilder;
import io.objectbox.ModelBuilder;

/**
 * Has no fields and only static methods, so each call to createModel serializes the schema again
 * and returns a new builder.
 */
public class ObjectBoxModelFactory {
	/**
	 * Returns a configured but unbuilt BoxStoreBuilder. The schema bytes come from
	 * buildSchemaBytes, and the 33 entity(...) calls attach the EntityInfo constants that describe
	 * each entity's Java binding. The registration list and the schema blocks name the same 33
	 * entities in the same order, Account first and TrainPerson last. Adding an entity to one list
	 * but not the other leaves them out of step.
	 */
	public static BoxStoreBuilder createModel() {
		// The schema bytes must exist before the builder does, because they are its constructor
		// argument. The entity(...) registrations below only attach Java-side descriptions to that
		// already-serialized model.
		BoxStoreBuilder model = new BoxStoreBuilder(buildSchemaBytes());
		// Some constants are read through INSTANCE and others through instance. Each must be
		// spelled the way its own class declares it, so a new entry has to match that class.
		model.entity(AccountInfo.INSTANCE);
		model.entity(AccountLimitInfo.INSTANCE);
		model.entity(AuditEventInfo.INSTANCE);
		model.entity(BankCardEntityInfo.instance);
		model.entity(BeaconDtoEntityInfo.instance);
		model.entity(BinaryPropertyEntityInfo.instance);
		model.entity(ChatMessageEntityInfo.instance);
		model.entity(DashEntityInfo.instance);
		model.entity(DummyBusEntityInfo.instance);
		model.entity(DummyClippieEntityInfo.instance);
		model.entity(DummyMerchantEntityInfo.instance);
		model.entity(DummyRouteEntityInfo.instance);
		model.entity(DummyTransactionEntityInfo.instance);
		model.entity(EventEntryEntityInfo.instance);
		model.entity(FareEntityInfo.instance);
		model.entity(FcmTokenEntityInfo.instance);
		model.entity(LinkFareTagEntityInfo.instance);
		model.entity(NfcTagEntityInfo.instance);
		model.entity(QrTokenCacheEntityInfo.instance);
		model.entity(RouteDtoEntityInfo.instance);
		model.entity(RouteDtoFavEntityInfo.instance);
		model.entity(RoutePointInfo.INSTANCE);
		model.entity(StopInfo.INSTANCE);
		model.entity(TicketInfo.INSTANCE);
		model.entity(TicketsBusFavoriteInfo.INSTANCE);
		model.entity(TicketsBusPersonInfo.INSTANCE);
		model.entity(TicketsBusTicketInfo.INSTANCE);
		model.entity(TicketsBusTripEntityInfo.instance);
		model.entity(TicketsItemFavoriteEntityInfo.instance);
		model.entity(TicketsItemTicketEntityInfo.instance);
		model.entity(TicketsItemTravelEntityInfo.instance);
		model.entity(UserProfileEntityInfo.instance);
		// TrainPersonEntityInfo is the one constant taken from the dtotrain package, which is why
		// it is imported. Its schema block is also the last one in buildSchemaBytes.
		model.entity(TrainPersonEntityInfo.instance);
		// Returning the builder instead of a store leaves any further configuration, and the build
		// call itself, to the caller.
		return model;
	}
	
	/**
	 * Produces the serialized model from a single local ModelBuilder. Every entity block has the
	 * same shape: entity(name) opens it and id(...) gives the entity number and uid.
	 * lastPropertyId(...) records the property high-water mark, and an optional flags(...) applies
	 * to the entity. Then comes one property(...) per column, and entityDone() closes the block.
	 * builder.build() at the end turns the finished blocks into the returned byte array.
	 */
	private static byte[] buildSchemaBytes() {
		ModelBuilder builder = new ModelBuilder();
		
		// The entity high-water pair (49, 6968647804588335738) is the same pair UserProfile passes
		// to its id(...) call, and 49 is the highest entity number here. Entity numbers run
		// between 1 and 49 but only 33 are used, so they are not positions.
		builder.lastEntityId(49, 6968647804588335738L);
		// The index high-water pair (11, 7829265980572343993) equals the indexId of
		// DummyTransaction.routeId, the highest index number used. The indexes declared in this
		// model are 1, 2, 4, 8, 9, 10 and 11.
		builder.lastIndexId(11, 7829265980572343993L);
		// The relation high-water pair (4, 5836578205567884131) equals the pair in DummyRoute's
		// relation("buses", ...) call, which is the only relation(...) declared in this model.
		builder.lastRelationId(4, 5836578205567884131L);
		
		// Account has entity number 2 and EventEntry has 1, so the blocks are listed by name, not
		// by number. Each block carries its own id/uid pair regardless of where it sits.
		ModelBuilder.EntityBuilder account = builder.entity("Account");
		// Account's lastPropertyId pair (6, 5534217273471233626) is exactly the pair of its
		// currency property, the highest-numbered column in the block. Most blocks keep this match
		// between lastPropertyId and their highest-numbered property.
		account.id(2, 1228477187235345810L)
		.lastPropertyId(6, 5534217273471233626L);
		account.flags(1);
		// The id column of an entity carries either flags 1 or flags 129. Since 129 = 128 + 1,
		// it holds the bit of 1 plus 128. Account, BankCard, EventEntry, Fare, NfcTag, RouteDto,
		// RoutePoint and Ticket use 129; the rest use 1.
		account.property("id", 6).id(1, 4164431276124100645L).flags(129);
		// Columns of code 9 never get a flags(...) call in this model, and neither do codes 10 and
		// 23. Flags appear only on id columns, on the code 11 relation columns, and on columns of
		// codes 1, 5, 6, 7 and 8.
		account.property("name", 9).id(2, 49075951990014750L);
		// Every non-id column of codes 1, 5, 6, 7 or 8 in this model carries flags(4). A new
		// column of those codes that follows the pattern needs the same call.
		account.property("valid", 1).id(3, 4909658491415560623L).flags(4);
		account.property("current", 1).id(4, 6962652847114638417L).flags(4);
		account.property("balance", 8).id(5, 4069351431483144539L).flags(4);
		account.property("currency", 9).id(6, 5534217273471233626L);
		// entityDone() closes Account before AccountLimit is opened. Every block in this method
		// ends this way before the next entity(...) call.
		account.entityDone();
		
		// AccountLimit has no entity-level flags(...) call, and neither do QrTokenCache, RouteDto,
		// RouteDtoFav or RoutePoint. The other 28 blocks all call flags(1).
		ModelBuilder.EntityBuilder accountLimit = builder.entity("AccountLimit");
		accountLimit.id(43, 827221878488277048L)
		.lastPropertyId(4, 4321867321056250899L);
		accountLimit.property("id", 6).id(1, 3259569526868063977L).flags(1);
		// accountId is a plain code 6 column with flags(4). Unlike the code 11 columns in the
		// Dummy blocks, it has no target entity and no indexId.
		accountLimit.property("accountId", 6).id(2, 8694813371239959218L).flags(4);
		accountLimit.property("limit", 8).id(3, 5509061136416055522L).flags(4);
		accountLimit.property("notified", 1).id(4, 4321867321056250899L).flags(4);
		accountLimit.entityDone();
		
		ModelBuilder.EntityBuilder auditEvent = builder.entity("AuditEvent");
		auditEvent.id(19, 5650508577626980749L)
		.lastPropertyId(7, 1914223866067254043L);
		auditEvent.flags(1);
		auditEvent.property("id", 6).id(1, 9222348676363489210L).flags(1);
		auditEvent.property("date", 10).id(2, 4464610353844626513L);
		auditEvent.property("source", 9).id(6, 3425450385289583572L);
		auditEvent.property("description", 9).id(5, 6371011130849633477L);
		auditEvent.property("text", 9).id(4, 4198387560427387040L);
		auditEvent.property("pid", 6).id(7, 1914223866067254043L).flags(4);
		auditEvent.entityDone();
		
		ModelBuilder.EntityBuilder bankCard = builder.entity("BankCard");
		bankCard.id(18, 886660436802314856L)
		.lastPropertyId(7, 6784482397014198212L);
		bankCard.flags(1);
		bankCard.property("id", 6).id(1, 1727103996818228084L).flags(129);
		bankCard.property("accountId", 6).id(6, 6372675511894869652L).flags(4);
		bankCard.property("expiry", 9).id(2, 4747355486694685137L);
		bankCard.property("panClear", 9).id(3, 6114896967955072607L);
		bankCard.property("panStarred", 9).id(4, 2949259156092600958L);
		bankCard.property("name", 9).id(5, 2615223240736059171L);
		bankCard.property("type", 9).id(7, 6784482397014198212L);
		bankCard.entityDone();
		
		ModelBuilder.EntityBuilder beaconDto = builder.entity("BeaconDto");
		beaconDto.id(34, 3715485344141057850L)
		.lastPropertyId(4, 6231826941043939962L);
		beaconDto.flags(1);
		beaconDto.property("id", 6).id(1, 4877727289485355274L).flags(1);
		beaconDto.property("uniqueId", 9).id(2, 2620864831127183107L);
		beaconDto.property("lastVisible", 6).id(3, 3615055770904983604L).flags(4);
		beaconDto.property("lastPayed", 6).id(4, 6231826941043939962L).flags(4);
		beaconDto.entityDone();
		
		ModelBuilder.EntityBuilder binaryProperty = builder.entity("BinaryProperty");
		binaryProperty.id(35, 4710525399443045972L)
		.lastPropertyId(4, 184504232880644280L);
		binaryProperty.flags(1);
		binaryProperty.property("id", 6).id(1, 5069660502656092094L).flags(1);
		binaryProperty.property("entityId", 6).id(2, 6635523894398450379L).flags(4);
		// entitySubclass is the only code 5 column in this block and, like entityId, carries
		// flags(4). The bytes column uses code 23, which in this model appears only here and on
		// ChatMessage.sound.
		binaryProperty.property("entitySubclass", 5).id(3, 5637162915295801169L).flags(4);
		binaryProperty.property("bytes", 23).id(4, 184504232880644280L);
		binaryProperty.entityDone();
		
		ModelBuilder.EntityBuilder chatMessage = builder.entity("ChatMessage");
		// ChatMessage numbers its eight columns 1 to 8 in declaration order with none absent, so
		// the high-water pair is that of recipient, the last line.
		chatMessage.id(37, 7592281806591585632L)
		.lastPropertyId(8, 855951584326973840L);
		chatMessage.flags(1);
		chatMessage.property("id", 6).id(1, 4531826964280105136L).flags(1);
		chatMessage.property("date", 10).id(2, 5352531184860773608L);
		chatMessage.property("text", 9).id(3, 961926641110182246L);
		chatMessage.property("size", 5).id(4, 31331599113688155L).flags(4);
		chatMessage.property("sound", 23).id(5, 8209250190054640200L);
		chatMessage.property("inbound", 1).id(6, 5563695127509112264L).flags(4);
		chatMessage.property("sender", 9).id(7, 5969284670791750281L);
		chatMessage.property("recipient", 9).id(8, 855951584326973840L);
		chatMessage.entityDone();
		
		ModelBuilder.EntityBuilder dash = builder.entity("Dash");
		dash.id(29, 5821938823915206025L)
		.lastPropertyId(10, 520556880086154177L);
		dash.flags(1);
		dash.property("id", 6).id(1, 4470225721359919703L).flags(1);
		dash.property("description", 9).id(2, 8838793267543628166L);
		dash.property("diagramType", 9).id(3, 5456841701798168235L);
		dash.property("grouping", 9).id(4, 1668375824130657655L);
		dash.property("aggregation", 9).id(7, 8755893301113956690L);
		dash.property("lastPeriod", 9).id(9, 1958107924889139984L);
		dash.property("axisX", 9).id(5, 1380509869357380518L);
		dash.property("axisY", 9).id(6, 9196550880290538202L);
		dash.property("order", 5).id(10, 520556880086154177L).flags(4);
		dash.entityDone();
		
		ModelBuilder.EntityBuilder dummyBus = builder.entity("DummyBus");
		dummyBus.id(24, 47317792853223919L)
		.lastPropertyId(4, 8743214632025559063L);
		dummyBus.flags(1);
		dummyBus.property("id", 6).id(1, 8234448239117247055L).flags(1);
		dummyBus.property("number", 9).id(2, 5819127535219380909L);
		// A relation column uses the four-argument property form: the column name merchantId, the
		// target entity name DummyMerchant, a second name merchant, and code 11. All seven code 11
		// columns here share flags(1548), which is 1024 + 512 + 8 + 4. Each also gets its own
		// indexId pair; this one uses index 1.
		dummyBus.property("merchantId", "DummyMerchant", "merchant", 11).id(3, 6938199100280096975L).flags(1548).indexId(1, 7421649096896025646L);
		// routeId takes index 4 while DummyClippie's busId, declared next, takes index 2. Index
		// numbers, like property numbers, are not handed out in declaration order.
		dummyBus.property("routeId", "DummyRoute", "route", 11).id(4, 8743214632025559063L).flags(1548).indexId(4, 7688579273152249725L);
		dummyBus.entityDone();
		
		ModelBuilder.EntityBuilder dummyClippie = builder.entity("DummyClippie");
		dummyClippie.id(25, 8023031867492958040L)
		.lastPropertyId(3, 5604586153331699410L);
		dummyClippie.flags(1);
		dummyClippie.property("id", 6).id(1, 2798280579812214361L).flags(1);
		dummyClippie.property("name", 9).id(2, 4133933768646082063L);
		// busId names DummyBus as its target. DummyBus declares entity number 24, the same number
		// DummyRoute's relation below points at.
		dummyClippie.property("busId", "DummyBus", "bus", 11).id(3, 5604586153331699410L).flags(1548).indexId(2, 7171086542599053184L);
		dummyClippie.entityDone();
		
		// DummyMerchant declares only an id and a name. It is reached only as the target named by
		// the merchantId columns of DummyBus and DummyTransaction.
		ModelBuilder.EntityBuilder dummyMerchant = builder.entity("DummyMerchant");
		dummyMerchant.id(26, 6206978699573852691L)
		.lastPropertyId(2, 7959428117510341257L);
		dummyMerchant.flags(1);
		dummyMerchant.property("id", 6).id(1, 2499222681156323264L).flags(1);
		dummyMerchant.property("name", 9).id(2, 7959428117510341257L);
		dummyMerchant.entityDone();
		
		ModelBuilder.EntityBuilder dummyRoute = builder.entity("DummyRoute");
		dummyRoute.id(27, 4805421298579686342L)
		.lastPropertyId(2, 7169783890597638442L);
		dummyRoute.flags(1);
		dummyRoute.property("id", 6).id(1, 3204055943501354624L).flags(1);
		dummyRoute.property("name", 9).id(2, 7169783890597638442L);
		// relation(...) declares the buses link from DummyRoute. The relation pair (4,
		// 5836578205567884131) matches lastRelationId, and the target pair (24, 47317792853223919)
		// is exactly DummyBus's entity id pair. Renumbering DummyBus would therefore have to
		// change both places.
		dummyRoute.relation("buses", 4, 5836578205567884131L, 24, 47317792853223919L);
		dummyRoute.entityDone();
		
		ModelBuilder.EntityBuilder dummyTransaction = builder.entity("DummyTransaction");
		// DummyTransaction, entity 45, holds four relation columns, one each to DummyClippie,
		// DummyBus, DummyMerchant and DummyRoute. They use property numbers 6 to 9 and indexes 8
		// to 11.
		dummyTransaction.id(45, 288539570571073300L)
		.lastPropertyId(9, 2019183087168228211L);
		dummyTransaction.flags(1);
		dummyTransaction.property("id", 6).id(1, 3737398192611779329L).flags(1);
		dummyTransaction.property("date", 10).id(2, 6443758648960744016L);
		dummyTransaction.property("cash", 1).id(3, 7292794772779790199L).flags(4);
		dummyTransaction.property("amount", 8).id(4, 3830456659049017287L).flags(4);
		dummyTransaction.property("currency", 9).id(5, 8197131568134621283L);
		dummyTransaction.property("clippieId", "DummyClippie", "clippie", 11).id(6, 2141334654910825174L).flags(1548).indexId(8, 6328713332426809052L);
		dummyTransaction.property("busId", "DummyBus", "bus", 11).id(7, 6695997295515547714L).flags(1548).indexId(9, 1610439176441647016L);
		dummyTransaction.property("merchantId", "DummyMerchant", "merchant", 11).id(8, 5394714615061748868L).flags(1548).indexId(10, 5962892803996618780L);
		// This column holds the highest index pair, (11, 7829265980572343993), which is why that
		// pair reappears in lastIndexId at the top. If a new index took number 12, lastIndexId
		// would stop matching the highest index unless it were raised too.
		dummyTransaction.property("routeId", "DummyRoute", "route", 11).id(9, 2019183087168228211L).flags(1548).indexId(11, 7829265980572343993L);
		dummyTransaction.entityDone();
		
		ModelBuilder.EntityBuilder eventEntry = builder.entity("EventEntry");
		eventEntry.id(1, 9016609534498855615L)
		.lastPropertyId(35, 5726365835322635164L);
		eventEntry.flags(1);
		eventEntry.property("id", 6).id(1, 7966020420649564107L).flags(129);
		eventEntry.property("accountId", 6).id(2, 2029821000531311877L).flags(4);
		eventEntry.property("eventDate", 10).id(3, 3638407276827196650L);
		eventEntry.property("paymentDate", 10).id(4, 8876980490310289527L);
		eventEntry.property("terminalDate", 10).id(5, 5582001630755045807L);
		eventEntry.property("amount", 8).id(6, 335332153089203751L).flags(4);
		// amountCurrency carries number 19 yet sits right after amount (6), so reading the lines
		// in order does not give the storage numbering.
		eventEntry.property("amountCurrency", 9).id(19, 5593694809136465172L);
		eventEntry.property("action", 9).id(8, 4736632595488705244L);
		eventEntry.property("status", 9).id(9, 2717726427903881250L);
		eventEntry.property("serviceId", 6).id(10, 2170775567668160299L).flags(4);
		eventEntry.property("serviceName", 9).id(11, 4031606137685389287L);
		eventEntry.property("fareName", 9).id(12, 1603797517746716884L);
		eventEntry.property("transportTypeId", 6).id(13, 8177752336498490190L).flags(4);
		eventEntry.property("transportName", 9).id(14, 8528805366819856244L);
		eventEntry.property("idTagName", 9).id(15, 993037335383454941L);
		eventEntry.property("idTagId", 6).id(16, 8479575531097203519L).flags(4);
		eventEntry.property("pan", 9).id(17, 7395473274417658429L);
		eventEntry.property("ticketNumber", 9).id(18, 3909005159250917157L);
		eventEntry.property("sortDate", 10).id(24, 6817168485155081489L);
		eventEntry.property("params", 9).id(25, 8325628800141525470L);
		eventEntry.property("actionType", 5).id(26, 4475697368140393963L).flags(4);
		eventEntry.property("panHash", 9).id(27, 3756403403880293351L);
		eventEntry.property("position", 9).id(28, 7329067134324706318L);
		// position2 is number 31 but is declared between position (28) and orderNumber (29).
		eventEntry.property("position2", 9).id(31, 6704376329580883548L);
		eventEntry.property("orderNumber", 9).id(29, 8564513649919666376L);
		eventEntry.property("deviceNumber", 9).id(30, 5932104218636967429L);
		eventEntry.property("parentId", 6).id(32, 8523274176985983678L).flags(4);
		eventEntry.property("parameters", 9).id(33, 6511554424257255936L);
		eventEntry.property("transportType", 9).id(34, 7892232954291269643L);
		eventEntry.property("fareShortName", 9).id(35, 5726365835322635164L);
		eventEntry.entityDone();
		
		ModelBuilder.EntityBuilder fare = builder.entity("Fare");
		fare.id(10, 3124230976655876557L)
		.lastPropertyId(37, 7862463536211293345L);
		fare.flags(1);
		fare.property("id", 6).id(1, 3020823858561729758L).flags(129);
		fare.property("name", 9).id(2, 6571004863222680689L);
		fare.property("shortName", 9).id(3, 2981481478123118570L);
		fare.property("description", 9).id(4, 5872200480660074954L);
		fare.property("active", 1).id(5, 8890210573247824001L).flags(4);
		fare.property("feeRateCurrency", 9).id(6, 768169853483092641L);
		fare.property("feeRate", 8).id(7, 2570348843506903513L).flags(4);
		fare.property("sortFeeRate", 5).id(8, 8081557280023513714L).flags(4);
		// prepaidUnits uses number 35 although it is declared among the low-numbered columns,
		// right after sortFeeRate (8).
		fare.property("prepaidUnits", 6).id(35, 5146201235257515530L).flags(4);
		fare.property("price", 8).id(21, 1403991613418634429L).flags(4);
		fare.property("priceCurrency", 9).id(22, 483907758798247215L);
		fare.property("priceDisplay", 9).id(24, 6080487574134582142L);
		fare.property("itemDisplay", 9).id(25, 2460498172076915045L);
		fare.property("periodType", 9).id(34, 2299602470971748951L);
		fare.property("startDate", 10).id(27, 5410849999624683961L);
		fare.property("endDate", 10).id(28, 6796275715586061799L);
		fare.property("currentPeriod", 1).id(29, 5874522191001546746L).flags(4);
		fare.property("nextPeriod", 1).id(30, 723833694080924621L).flags(4);
		fare.property("periodRuleId", 6).id(32, 584123768034612372L).flags(4);
		fare.property("periodRuleIdName", 9).id(33, 4281091546423274544L);
		fare.property("fareType", 9).id(36, 2443247983609873016L);
		fare.property("dateAmountValue", 9).id(37, 7862463536211293345L);
		fare.entityDone();
		
		ModelBuilder.EntityBuilder fcmToken = builder.entity("FcmToken");
		fcmToken.id(9, 7125667743431065948L)
		.lastPropertyId(4, 7394523944166900412L);
		fcmToken.flags(1);
		fcmToken.property("id", 6).id(1, 4240697539509134110L).flags(1);
		fcmToken.property("token", 9).id(2, 6560806846268950071L);
		fcmToken.property("deviceId", 9).id(3, 2519791696225483327L);
		fcmToken.property("serverId", 6).id(4, 7394523944166900412L).flags(4);
		fcmToken.entityDone();
		
		ModelBuilder.EntityBuilder linkFareTag = builder.entity("LinkFareTag");
		// Besides its id, LinkFareTag holds only fareId and tagId. Both are plain code 6 columns
		// with flags(4) and no target entity or index.
		linkFareTag.id(13, 1513177744458976449L)
		.lastPropertyId(3, 4143677751531203768L);
		linkFareTag.flags(1);
		linkFareTag.property("id", 6).id(1, 5175242720055117170L).flags(1);
		linkFareTag.property("fareId", 6).id(2, 1591752242714159567L).flags(4);
		linkFareTag.property("tagId", 6).id(3, 4143677751531203768L).flags(4);
		linkFareTag.entityDone();
		
		ModelBuilder.EntityBuilder nfcTag = builder.entity("NfcTag");
		nfcTag.id(4, 5002850536377046979L)
		.lastPropertyId(18, 3470618881306978791L);
		nfcTag.flags(1);
		nfcTag.property("id", 6).id(1, 6945588444434969095L).flags(129);
		nfcTag.property("uid", 9).id(15, 2136833440526800925L);
		nfcTag.property("name", 9).id(3, 6150630384903747979L);
		nfcTag.property("accountId", 6).id(6, 7452120264750499195L).flags(4);
		nfcTag.property("type", 9).id(7, 5282648249974719051L);
		nfcTag.property("alias", 9).id(11, 6146880173274201511L);
		nfcTag.property("code", 9).id(13, 1202271568142134384L);
		nfcTag.property("systemBlocked", 1).id(14, 6762311076103999902L).flags(4);
		nfcTag.property("userBlocked", 1).id(16, 2052037598232788054L).flags(4);
		nfcTag.property("data", 9).id(17, 7819887924887560481L);
		nfcTag.property("keyHash", 9).id(18, 3470618881306978791L);
		nfcTag.entityDone();
		
		ModelBuilder.EntityBuilder qrTokenCache = builder.entity("QrTokenCache");
		// QrTokenCache, like AccountLimit, has no entity-level flags(...) call, but its id column
		// still carries flags(1).
		qrTokenCache.id(44, 4505755817881118926L)
		.lastPropertyId(4, 1671997364366233550L);
		qrTokenCache.property("id", 6).id(1, 6384142959496494172L).flags(1);
		qrTokenCache.property("tagId", 6).id(2, 8780198295164297472L).flags(4);
		qrTokenCache.property("token", 9).id(3, 1586752327919444868L);
		qrTokenCache.property("expire", 10).id(4, 1671997364366233550L);
		qrTokenCache.entityDone();
		
		ModelBuilder.EntityBuilder routeDto = builder.entity("RouteDto");
		routeDto.id(20, 4728131883621308419L)
		.lastPropertyId(4, 3157784023483739883L);
		routeDto.property("id", 6).id(1, 2676256580306546596L).flags(129);
		routeDto.property("name", 9).id(2, 8857508753056263766L);
		routeDto.property("transportType", 9).id(3, 2253640855209364012L);
		routeDto.entityDone();
		
		ModelBuilder.EntityBuilder routeDtoFav = builder.entity("RouteDtoFav");
		// RouteDtoFav holds only its id and a code 6 routeId column. The schema declares no
		// relation or index for it.
		routeDtoFav.id(42, 8893124949140427902L)
		.lastPropertyId(2, 8925712926094950631L);
		routeDtoFav.property("id", 6).id(1, 5534483693508033574L).flags(1);
		routeDtoFav.property("routeId", 6).id(2, 8925712926094950631L).flags(4);
		routeDtoFav.entityDone();
		
		ModelBuilder.EntityBuilder routePoint = builder.entity("RoutePoint");
		routePoint.id(21, 429220383466174181L)
		.lastPropertyId(11, 8918657636582849948L);
		routePoint.property("id", 6).id(1, 602676412626251610L).flags(129);
		routePoint.property("routeId", 6).id(2, 8972560303979101582L).flags(4);
		routePoint.property("seqno", 5).id(3, 3713638201171970459L).flags(4);
		routePoint.property("lat", 8).id(8, 5491120449842822684L).flags(4);
		routePoint.property("lng", 8).id(9, 6336620343889376779L).flags(4);
		// Code 7 appears only on distanceToNext, here and in Stop, and like the other numeric
		// columns it carries flags(4).
		routePoint.property("distanceToNext", 7).id(10, 3122841933694167153L).flags(4);
		routePoint.property("stopServerId", 6).id(11, 8918657636582849948L).flags(4);
		routePoint.entityDone();
		
		ModelBuilder.EntityBuilder stop = builder.entity("Stop");
		// Stop's high-water mark 9 belongs to distanceToNext. All numbers from 1 to 9 are used,
		// and the id column takes 4.
		stop.id(23, 2366044214415130653L)
		.lastPropertyId(9, 1807252878901336560L);
		stop.flags(1);
		// internalId is Stop's id column because it carries flags(1), even though it holds
		// property number 4 while routeId holds 1. No column in this block is named id.
		stop.property("internalId", 6).id(4, 3855929474972472366L).flags(1);
		stop.property("routeId", 6).id(1, 6404103778156961189L).flags(4);
		stop.property("lat", 8).id(2, 2205888004814594528L).flags(4);
		stop.property("lng", 8).id(3, 7647675334678720742L).flags(4);
		stop.property("serverId", 6).id(5, 4875180054501006951L).flags(4);
		stop.property("description", 9).id(6, 3986165459494633774L);
		stop.property("routePointId", 6).id(7, 8631565738501598191L).flags(4);
		stop.property("seqno", 5).id(8, 2840157860107818649L).flags(4);
		stop.property("distanceToNext", 7).id(9, 1807252878901336560L).flags(4);
		stop.entityDone();
		
		ModelBuilder.EntityBuilder ticket = builder.entity("Ticket");
		// Ticket uses property numbers 1, 2, 3, 6, 7, 8 and 10 to 13. units is number 8 but is
		// listed before startDate (6) and expiryDate (7).
		ticket.id(14, 1108231854728484016L)
		.lastPropertyId(13, 4147046547294923137L);
		ticket.flags(1);
		ticket.property("id", 6).id(1, 6102550285823027424L).flags(129);
		ticket.property("fareId", 6).id(2, 4901520667730752225L).flags(4);
		ticket.property("tagId", 6).id(3, 1769738944308424829L).flags(4);
		ticket.property("units", 5).id(8, 7692350742290910565L).flags(4);
		ticket.property("startDate", 10).id(6, 7771470491959117150L);
		ticket.property("expiryDate", 10).id(7, 8564566149855301200L);
		ticket.property("nameLocal", 9).id(10, 4387664029097422811L);
		ticket.property("tagName", 9).id(11, 408420758602244287L);
		ticket.property("status", 5).id(12, 1894078545936829133L).flags(4);
		ticket.property("purchaseDate", 10).id(13, 4147046547294923137L);
		ticket.entityDone();
		
		ModelBuilder.EntityBuilder ticketsBusFavorite = builder.entity("TicketsBusFavorite");
		ticketsBusFavorite.id(38, 3728008090641829950L)
		.lastPropertyId(6, 962579622878764539L);
		ticketsBusFavorite.flags(1);
		ticketsBusFavorite.property("id", 6).id(1, 3469711249815648965L).flags(1);
		ticketsBusFavorite.property("departureName", 9).id(2, 2468742718428830698L);
		ticketsBusFavorite.property("destinationName", 9).id(3, 7916918101711392714L);
		ticketsBusFavorite.property("coachClass", 9).id(4, 3498477078588508055L);
		ticketsBusFavorite.property("useCount", 5).id(6, 962579622878764539L).flags(4);
		ticketsBusFavorite.entityDone();
		
		ModelBuilder.EntityBuilder ticketsBusPerson = builder.entity("TicketsBusPerson");
		ticketsBusPerson.id(39, 5440753999160524975L)
		.lastPropertyId(12, 1431122687324057148L);
		ticketsBusPerson.flags(1);
		ticketsBusPerson.property("id", 6).id(1, 4577669629883754006L).flags(1);
		ticketsBusPerson.property("nameFirst", 9).id(2, 5800088091768047237L);
		ticketsBusPerson.property("nameMiddle", 9).id(3, 2734450805995415291L);
		ticketsBusPerson.property("nameLast", 9).id(4, 2345631873431238846L);
		ticketsBusPerson.property("gender", 9).id(5, 5520211287680277478L);
		ticketsBusPerson.property("idType", 9).id(6, 1606328746211001758L);
		ticketsBusPerson.property("idNumber", 9).id(7, 3203454687072522190L);
		ticketsBusPerson.property("phoneMobile", 9).id(8, 7626506283479271622L);
		ticketsBusPerson.property("email", 9).id(9, 5396681476264376423L);
		ticketsBusPerson.property("address", 9).id(10, 3343634831284847906L);
		// birthday is a code 9 column here and in TrainPerson, whereas every column whose name
		// ends in Date uses code 10.
		ticketsBusPerson.property("birthday", 9).id(11, 3092096555756952498L);
		ticketsBusPerson.property("ownerPerson", 1).id(12, 1431122687324057148L).flags(4);
		ticketsBusPerson.entityDone();
		
		ModelBuilder.EntityBuilder ticketsBusTicket = builder.entity("TicketsBusTicket");
		ticketsBusTicket.id(40, 8198405769982873687L)
		.lastPropertyId(18, 1100597403434726564L);
		ticketsBusTicket.flags(1);
		ticketsBusTicket.property("id", 6).id(1, 3892376853558463768L).flags(1);
		ticketsBusTicket.property("departureName", 9).id(2, 561381893077334170L);
		ticketsBusTicket.property("destinationName", 9).id(3, 824917107168263947L);
		ticketsBusTicket.property("amount", 8).id(4, 6673543298552713512L).flags(4);
		ticketsBusTicket.property("currency", 9).id(5, 5053774492424790377L);
		ticketsBusTicket.property("departureDate", 10).id(6, 2247399050725870292L);
		ticketsBusTicket.property("destinationDate", 10).id(7, 4724356611334752425L);
		ticketsBusTicket.property("coachClass", 9).id(8, 3104783715756931454L);
		ticketsBusTicket.property("seatClass", 9).id(9, 3190712499168716126L);
		ticketsBusTicket.property("purchaseDate", 10).id(10, 40089962528487760L);
		ticketsBusTicket.property("returned", 1).id(11, 1075193591307944L).flags(4);
		ticketsBusTicket.property("personNameFull", 9).id(12, 4379527348034786813L);
		ticketsBusTicket.property("personIdAndNumber", 9).id(13, 6627843319032988318L);
		ticketsBusTicket.property("ticketNumber", 9).id(14, 6313343879016437617L);
		ticketsBusTicket.property("busNumber", 9).id(15, 39943794448994348L);
		ticketsBusTicket.property("seatNumber", 9).id(16, 8532424244413126042L);
		ticketsBusTicket.property("departureDelay", 5).id(17, 6891865283216840104L).flags(4);
		ticketsBusTicket.property("arrivalDelay", 5).id(18, 1100597403434726564L).flags(4);
		ticketsBusTicket.entityDone();
		
		ModelBuilder.EntityBuilder ticketsBusTrip = builder.entity("TicketsBusTrip");
		ticketsBusTrip.id(41, 5017353223006433857L)
		.lastPropertyId(11, 4468750588052256564L);
		ticketsBusTrip.flags(1);
		ticketsBusTrip.property("id", 6).id(1, 531041534405668361L).flags(1);
		ticketsBusTrip.property("departureName", 9).id(2, 645345620448467674L);
		ticketsBusTrip.property("destinationName", 9).id(3, 4082709067076359051L);
		ticketsBusTrip.property("amount", 8).id(4, 4685594016149586392L).flags(4);
		ticketsBusTrip.property("currency", 9).id(5, 3377222574675441980L);
		ticketsBusTrip.property("departureDate", 10).id(6, 6233000702358042762L);
		ticketsBusTrip.property("destinationDate", 10).id(7, 2928414147350735777L);
		ticketsBusTrip.property("coachClass", 9).id(8, 3388509657597189222L);
		ticketsBusTrip.property("seatClass", 9).id(9, 7313306335680989779L);
		// departureDateOnly is a separate code 10 column from departureDate. The schema stores
		// both and does not tie their values together.
		ticketsBusTrip.property("departureDateOnly", 10).id(10, 4985514800707439148L);
		ticketsBusTrip.property("busNumber", 9).id(11, 4468750588052256564L);
		ticketsBusTrip.entityDone();
		
		ModelBuilder.EntityBuilder ticketsItemFavorite = builder.entity("TicketsItemFavorite");
		// TicketsItemFavorite numbers its columns 1 to 8 in order, ending at useCount, whose pair
		// matches lastPropertyId.
		ticketsItemFavorite.id(31, 3853747247200450586L)
		.lastPropertyId(8, 3542314811711320082L);
		ticketsItemFavorite.flags(1);
		ticketsItemFavorite.property("id", 6).id(1, 5744743163995405454L).flags(1);
		ticketsItemFavorite.property("departureName", 9).id(2, 6898102112631196032L);
		ticketsItemFavorite.property("destinationName", 9).id(3, 8607645755334110818L);
		ticketsItemFavorite.property("coachClass", 9).id(4, 8243704545045066304L);
		ticketsItemFavorite.property("trainType", 9).id(5, 3129322337644525477L);
		ticketsItemFavorite.property("profile", 9).id(6, 1133523436692075134L);
		ticketsItemFavorite.property("seatClass", 9).id(7, 7367901824920695194L);
		ticketsItemFavorite.property("useCount", 5).id(8, 3542314811711320082L).flags(4);
		ticketsItemFavorite.entityDone();
		
		ModelBuilder.EntityBuilder ticketsItemTicket = builder.entity("TicketsItemTicket");
		ticketsItemTicket.id(32, 2516521703662170327L)
		.lastPropertyId(21, 7348170418067865261L);
		ticketsItemTicket.flags(1);
		ticketsItemTicket.property("id", 6).id(1, 5031045099955400236L).flags(1);
		ticketsItemTicket.property("departureName", 9).id(2, 561208477161316070L);
		ticketsItemTicket.property("destinationName", 9).id(3, 6766238176855741335L);
		ticketsItemTicket.property("amount", 8).id(4, 7553092284688013697L).flags(4);
		ticketsItemTicket.property("currency", 9).id(5, 672534911951866527L);
		ticketsItemTicket.property("departureDate", 10).id(6, 6908258282394453385L);
		ticketsItemTicket.property("destinationDate", 10).id(7, 6815111461628924398L);
		ticketsItemTicket.property("coachClass", 9).id(8, 1605536769118109417L);
		ticketsItemTicket.property("trainType", 9).id(9, 314226740533671176L);
		ticketsItemTicket.property("profile", 9).id(10, 1570568336405554045L);
		ticketsItemTicket.property("seatClass", 9).id(11, 51090690734410654L);
		ticketsItemTicket.property("purchaseDate", 10).id(12, 2895839565802043404L);
		ticketsItemTicket.property("returned", 1).id(13, 7469861927621541890L).flags(4);
		ticketsItemTicket.property("personNameFull", 9).id(14, 3444068070943685630L);
		ticketsItemTicket.property("personIdAndNumber", 9).id(15, 1969180585503974835L);
		ticketsItemTicket.property("trainNumber", 9).id(16, 7022825154711387549L);
		ticketsItemTicket.property("ticketNumber", 9).id(17, 791134393330133529L);
		ticketsItemTicket.property("coachNumber", 9).id(18, 5331004097426853196L);
		ticketsItemTicket.property("seatNumber", 9).id(19, 6507537411098987440L);
		ticketsItemTicket.property("departureDelay", 5).id(20, 2813465824880662716L).flags(4);
		ticketsItemTicket.property("arrivalDelay", 5).id(21, 7348170418067865261L).flags(4);
		ticketsItemTicket.entityDone();
		
		ModelBuilder.EntityBuilder ticketsItemTravel = builder.entity("TicketsItemTravel");
		// TicketsItemTravel repeats the first eleven column names and codes of TicketsItemTicket
		// under its own uids. The two blocks share nothing at the schema level.
		ticketsItemTravel.id(30, 1747181409858024179L)
		.lastPropertyId(13, 8091339248617080080L);
		ticketsItemTravel.flags(1);
		ticketsItemTravel.property("id", 6).id(1, 3133763226561025568L).flags(1);
		ticketsItemTravel.property("departureName", 9).id(2, 1748942538531620185L);
		ticketsItemTravel.property("destinationName", 9).id(3, 6913131322601700175L);
		ticketsItemTravel.property("amount", 8).id(4, 3565624921492506919L).flags(4);
		ticketsItemTravel.property("currency", 9).id(5, 2254951652084967727L);
		ticketsItemTravel.property("departureDate", 10).id(6, 3381475282428315189L);
		ticketsItemTravel.property("destinationDate", 10).id(7, 2798157557511281288L);
		ticketsItemTravel.property("coachClass", 9).id(8, 7495520177837300150L);
		ticketsItemTravel.property("trainType", 9).id(9, 3977909082560609198L);
		ticketsItemTravel.property("profile", 9).id(10, 8865141029235748084L);
		ticketsItemTravel.property("seatClass", 9).id(11, 6130841836671118741L);
		ticketsItemTravel.property("depatureDateOnly", 10).id(12, 650316027390217905L);
		ticketsItemTravel.property("trainNumber", 9).id(13, 8091339248617080080L);
		ticketsItemTravel.entityDone();
		
		ModelBuilder.EntityBuilder userProfile = builder.entity("UserProfile");
		// UserProfile is entity 49, the pair repeated in lastEntityId. Its high-water pair belongs
		// to localId, number 6, and number 1 is absent from its columns.
		userProfile.id(49, 6968647804588335738L)
		.lastPropertyId(6, 7216332444461554466L);
		userProfile.flags(1);
		// localId is UserProfile's id column because it carries flags(1), even though it is
		// declared first and holds the highest number.
		userProfile.property("localId", 6).id(6, 7216332444461554466L).flags(1);
		userProfile.property("email", 9).id(2, 592870457652412441L);
		userProfile.property("firstName", 9).id(3, 8623898495401305890L);
		userProfile.property("gender", 5).id(4, 332135566897684570L).flags(4);
		userProfile.property("lastName", 9).id(5, 7505526053725008025L);
		userProfile.entityDone();
		
		ModelBuilder.EntityBuilder trainPerson = builder.entity("TrainPerson");
		// TrainPerson is entity 47, and its columns use numbers 1, 5, 11, 13 to 16 and 18 to 21.
		// The high-water mark 21 sits on phone.
		trainPerson.id(47, 4363610001509512855L)
		.lastPropertyId(21, 7120466742068653266L);
		trainPerson.flags(1);
		// internalId carries flags 1 and so is the id column of TrainPerson. The "id" below is an
		// ordinary string property that holds property id 1.
		trainPerson.property("internalId", 6).id(20, 1387885887375655762L).flags(1);
		trainPerson.property("id", 9).id(1, 6135610340370331802L);
		trainPerson.property("firstName", 9).id(13, 4575220210891699844L);
		trainPerson.property("patronymicName", 9).id(14, 2092036182057988357L);
		trainPerson.property("lastName", 9).id(15, 2746772940982081296L);
		trainPerson.property("birthday", 9).id(11, 7109461482343362351L);
		trainPerson.property("gender", 5).id(5, 7560861989246503970L).flags(4);
		trainPerson.property("address", 9).id(18, 8097389801680128997L);
		trainPerson.property("email", 9).id(19, 5428446563901897461L);
		trainPerson.property("phone", 9).id(21, 7120466742068653266L);
		trainPerson.property("personDatas", 9).id(16, 8284802944821098904L);
		trainPerson.entityDone();
		// build() serializes every entity closed by entityDone() into the byte array that
		// createModel passes straight to the BoxStoreBuilder constructor.
		return builder.build();
	}
}
