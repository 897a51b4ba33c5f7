/*
 * Walks an XSModel depth-first from its top-level components of the requested kinds. It follows
 * links from each component into its declarations, types, attribute uses, particles, model groups
 * and facets, and calls the overridable visit hook for each component reached. The root flag tells
 * a hook whether the component came from the top-level list or through another component. The
 * visited list belongs to one visit call and is cleared at its start.
 */
package com.solbenex.xsdorphanremove;

import java.util.ArrayList;
import java.util.List;

import org.apache.xerces.xs.XSAttributeDeclaration;
import org.apache.xerces.xs.XSAttributeGroupDefinition;
import org.apache.xerces.xs.XSAttributeUse;
import org.apache.xerces.xs.XSComplexTypeDefinition;
import org.apache.xerces.xs.XSElementDeclaration;
import org.apache.xerces.xs.XSModel;
import org.apache.xerces.xs.XSModelGroup;
import org.apache.xerces.xs.XSModelGroupDefinition;
import org.apache.xerces.xs.XSNamedMap;
import org.apache.xerces.xs.XSObject;
import org.apache.xerces.xs.XSObjectList;
import org.apache.xerces.xs.XSParticle;
import org.apache.xerces.xs.XSSimpleTypeDefinition;

public abstract class XSDModelVisitor {

	private XSModel model;
	/**
	 * Holds components reached through a link, so each is handled once per visit call.
	 */
	private List<XSObject> visited = new ArrayList<XSObject>();

	public XSDModelVisitor(XSModel model) {
		this.model = model;
	}

	/**
	 * objectTypes are XSConstants component codes, walked in the given order. This order matters
	 * because a component first reached through a link is skipped when its turn as a root comes.
	 */
	public final void visit(short... objectTypes) {
		visited.clear();
		for (short objectType : objectTypes) {
			visit(objectType);
		}
	}

	private void visit(short objectType) {
		// getComponents returns only top-level components of the kind, so each one enters as a
		// root.
		XSNamedMap map = model.getComponents(objectType);
		for (int i = 0; i < map.getLength(); i++) {
			visitObject(true, map.item(i));
		}
	}

	private void visitObjectList(boolean root, XSObjectList list) {
		for (int i = 0; i < list.getLength(); i++) {
			visitObject(root, list.item(i));
		}
	}

	public void visitObject(boolean root, XSObject item) {
		// A null here covers absent links, such as an element with no substitution group
		// affiliation or a simple type without an item type.
		if (item == null || visited.contains(item))
			return;
		// Only non-root objects are recorded as visited
		if (!root) {
			visited.add(item);
		}

		// The two chains are independent. An object matching a type in the first chain and one in
		// the second gets both hooks.
		if (item instanceof XSAttributeDeclaration) {
			visitAttributeDeclaration(root, (XSAttributeDeclaration) item);
		} else if (item instanceof XSAttributeUse) {
			visitAttributeUse(root, (XSAttributeUse) item);
		} else if (item instanceof XSAttributeGroupDefinition) {
			visitAttributeGroupDefinition(root,
					(XSAttributeGroupDefinition) item);
		} else if (item instanceof XSModelGroupDefinition) {
			visitModelGroupDefinition(root, (XSModelGroupDefinition) item);
		} else if (item instanceof XSParticle) {
			visitParticle(root, (XSParticle) item);
		}

		if (item instanceof XSElementDeclaration) {
			visitElementDeclaration(root, (XSElementDeclaration) item);
		} else if (item instanceof XSModelGroup) {
			visitModelGroup(root, (XSModelGroup) item);
		} else if (item instanceof XSComplexTypeDefinition) {
			visitComplexTypeDefinition(root, (XSComplexTypeDefinition) item);
		} else if (item instanceof XSSimpleTypeDefinition) {
			visitSimpleTypeDefinition(root, (XSSimpleTypeDefinition) item);
		}

	}

	private void visitAttributeDeclaration(boolean root,
			XSAttributeDeclaration item) {
		visit(root, item);
		visitObject(false, item.getTypeDefinition());
	}

	private void visitAttributeUse(boolean root, XSAttributeUse item) {
		visit(root, item);
		visitObject(false, item.getAttrDeclaration());
	}

	private void visitAttributeGroupDefinition(boolean root,
			XSAttributeGroupDefinition item) {
		visit(root, item);
		visitObjectList(false, item.getAttributeUses());
	}

	private void visitModelGroupDefinition(boolean root,
			XSModelGroupDefinition item) {
		visit(root, item);
		visitObject(false, item.getModelGroup());
	}

	private void visitParticle(boolean root, XSParticle item) {
		visit(root, item);
		visitObject(false, item.getTerm());
	}

	private void visitElementDeclaration(boolean root,
			XSElementDeclaration item) {
		visit(root, item);
		// The substitution group head is followed, so an element that substitutes for another
		// counts as a link to that head.
		visitObject(false, item.getSubstitutionGroupAffiliation());
		visitObject(false, item.getTypeDefinition());

	}

	private void visitModelGroup(boolean root, XSModelGroup item) {
		visit(root, item);
		visitObjectList(false, item.getParticles());
	}

	private void visitComplexTypeDefinition(boolean root,
			XSComplexTypeDefinition item) {
		visit(root, item);
		visitObjectList(false, item.getAttributeUses());
		// The base type is followed, so a type's ancestors are reached from it with root false.
		visitObject(false, item.getBaseType());
		visitObject(false, item.getParticle());
		visitObject(false, item.getSimpleType());
	}

	private void visitSimpleTypeDefinition(boolean root,
			XSSimpleTypeDefinition item) {
		visit(root, item);
		visitObject(false, item.getBaseType());
		visitObject(false, item.getItemType());
		visitObject(false, item.getPrimitiveType());
		// Facets match no branch in visitObject, so they are recorded as visited but get no hook.
		visitObjectList(false, item.getFacets());
		visitObjectList(false, item.getMemberTypes());
		visitObjectList(false, item.getMultiValueFacets());
	}

	// Methods to overwrite

	protected void visit(boolean root, XSAttributeDeclaration item) {
	}

	protected void visit(boolean root, XSAttributeGroupDefinition item) {
	}

	protected void visit(boolean root, XSAttributeUse item) {
	}

	protected void visit(boolean root, XSModelGroupDefinition item) {
	}

	protected void visit(boolean root, XSParticle item) {
	}

	/**
	 * Empty by default. An override receives both top-level declarations and nested ones, such as
	 * local elements reached through particles.
	 */
	protected void visit(boolean root, XSElementDeclaration item) {
	}

	protected void visit(boolean root, XSModelGroup item) {
	}

	protected void visit(boolean root, XSComplexTypeDefinition item) {
	}

	protected void visit(boolean root, XSSimpleTypeDefinition item) {
	}

}
