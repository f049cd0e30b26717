package org.lanvira.kel.ecl;

import org.lanvira.kel.admin.CompilerProperties;
import org.lanvira.kel.admin.EclWriter;
import org.lanvira.kel.admin.ImportManager;

/**
 * A specialization of an EclCont that prints its definitions as a module of its own.  If TEST_MODE is enabled,
 *  the definitions are wrapped in a named MODULE container and unlabelled actions get generated labels.
 */
public class EclActionCont extends EclCont {

    EclWriter.ModuleType modType;

    public EclActionCont(String name, EclWriter.ModuleType modType) {
        // Because supportsVisibility returns false, every definition added here is forced to local
        // visibility.
        super("MODULE", name, EclVis.local);
        this.modType = modType;
    }

    @Override
    public boolean supportsVisibility() {
        return false;
    }

    @Override
    public void Print() {
        EclWriter.writer.beginModule(getLabel(), modType);
        ImportManager.imports.printing(getLabel());
        ImportManager.imports.print();
        
        // Numbering counts only unlabelled definitions, so labelled ones leave no gaps. The labels
        // run __TestAction1, __TestAction2, and so on.
        int count = 1;
        if (CompilerProperties.props.TEST_MODE ) {
            //  beware: the indent level must balance. 
            EclWriter.writer.println(label + " := MODULE"); 
            EclWriter.writer.indent();
        }
        for (int i = 0; i < defs.size(); i++) {
            EclDef d = defs.get(i);
            if (CompilerProperties.props.TEST_MODE && d.getLabel() == null) {
                EclWriter.writer.print("__TestAction" + count++ + " := ");
            }
            defs.get(i).Print();
        }
        
        // This closes the MODULE opened above. The outdent balances the earlier indent.
        if (CompilerProperties.props.TEST_MODE) {
            EclWriter.writer.outdent();
            EclWriter.writer.println("END;"); 
        }
        EclWriter.writer.endModule(modType);
    }
}
