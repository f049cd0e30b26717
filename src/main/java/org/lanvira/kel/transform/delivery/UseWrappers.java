/*
 * Replaces each reference to an entity that has an index wrapper with a reference to that wrapper.
 * When the wrapper's set differs from the original set, it projects the wrapper back to the
 * original reference's type. References with no entity or no wrapper are visited normally.
 */
package org.lanvira.kel.transform.delivery;

import org.lanvira.kel.semantics.EntityDeclaration;
import org.lanvira.kel.semantics.algebra.WrappedIndex;
import org.lanvira.kel.semantics.exp.Exp;
import org.lanvira.kel.semantics.exp.ExpUtils;
import org.lanvira.kel.semantics.exp.Projection;
import org.lanvira.kel.semantics.exp.Reference;
import org.lanvira.kel.transform.ArtifactManager;
import org.lanvira.kel.transform.ExpListener;
import org.lanvira.kel.transform.ExpVisitor;

public class UseWrappers extends ExpListener {
	private ArtifactManager artifacts;

	private UseWrappers(ArtifactManager artifacts) {
		this.artifacts = artifacts;
	}

	public static Exp update(Exp e, ArtifactManager artifacts) {
		UseWrappers updater = new UseWrappers(artifacts);

		return ExpVisitor.visit(e, updater);
	}

	protected Exp visit(Reference r) {
		EntityDeclaration entity = artifacts.getEntity(r, false);

		if (entity != null){
			WrappedIndex wrapper = artifacts.getIndexWrapper(entity);

			if (wrapper != null){
				Exp ref = wrapper.asReference(r.getSource());

				// The projection keeps the reference's original type for the nodes that read it.
				if (!ref.getSetFromType().equals(r.getSetFromType()))
					ref = ExpUtils.createProjectionFromType(r.getType(), ref, Projection.ProjectionKind.SIMPLE, null, r.getSource());

				return ref;
			}
		}
		
		return super.visit(r);
	}
}
