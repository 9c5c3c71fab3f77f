/*
 * Exposes the "alarmNote" subtree of a TreeCache as AlarmNote records. It supplies CachedDBTable
 * with the root node, the convertor and the validator for notes.
 */
package uk.org.minerio.common.edp.db.cache;

import org.jboss.cache.Fqn;
import org.jboss.cache.TreeCache;

import uk.org.minerio.common.edp.maps.convertors.AlarmNoteConvertor;
import uk.org.minerio.common.edp.maps.convertors.MapConvertor;
import uk.org.minerio.common.edp.maps.validators.AlarmNoteValidator;
import uk.org.minerio.common.edp.maps.validators.MapValidator;

class AlarmNoteTable extends CachedDBTable<AlarmNote> {
	private static final Fqn FQN_TABLE_ROOT = Fqn
			.fromString("alarmNote");

	public AlarmNoteTable(TreeCache treeCache) {
		super(treeCache);
	}

	@Override
	public AlarmNote get(Fqn fqn) {
		AlarmNote retAlarmNote = null;
		// A fresh AlarmNote view is built for every lookup; it reads through the shared cache at
		// the given node.
		retAlarmNote = new AlarmNote(getTreeCache(), fqn);
		return retAlarmNote;
	}

	@Override
	protected Fqn getRootFqn() {
		return FQN_TABLE_ROOT;
	};

	@Override
	protected MapConvertor getMapConvertor() {
		return AlarmNoteConvertor.getInstance();
	}

	@Override
	protected MapValidator getMapValidator() {
		return AlarmNoteValidator.getInstance();
	}

}
