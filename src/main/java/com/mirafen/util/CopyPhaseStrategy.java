package com.mirafen.util;

/**
 * An abstract strategy for copying and disposing CopyItem's while cloning CopyableCollection's. This strategy changes
 * depending upon what type of copy is being performed. It is the CopyStrategy (and CopyOperation)
 * of the ComputeContext side as well: calls made with a ComputeContext reach the StrategyCopyContext forms.
 */
public abstract class CopyPhaseStrategy extends CopyOperation {
    /**
     * Introducing a new instance without knowing about its copy or dispose implementation. See
     * {@link CopyableCollection#deepNewInstance(StrategyCopyContext)}
     */
    private static CopyPhaseStrategy NEW_INSTANCE = new CopyPhaseStrategy() {
        // Returns exactly the same CopyMethods as PRE_COPY, so isNewInstance() is the only way a
        // caller can tell the two apart.
        public boolean isNewInstance() {
            return true;
        }

        public CopyMethod peculiar() {
            return CopyMethod.SET_DST;
        }

        // During undo, identity members are preallocated like full members. Otherwise the existing
        // destination is kept and recorded as in SET_DST.
        public CopyMethod identity(StrategyCopyContext context) {
            return context.isUndo() ? CopyMethod.PREALLOCATE : CopyMethod.SET_DST;
        }

        public CopyMethod full() {
            return CopyMethod.PREALLOCATE;
        }

        public CopyMethod borrowed() {
            return CopyMethod.NO_OP;
        }
        
        public CopyMethod borrowedFinal() {
            return CopyMethod.FINAL_DST;
        }
    };

    /**
     * Performing the pre-copy phase, which preallocates the destinations of fully copied members.
     */
    private static CopyPhaseStrategy PRE_COPY = new CopyPhaseStrategy() {
        public CopyMethod peculiar() {
            return CopyMethod.SET_DST;
        }

        public CopyMethod identity(StrategyCopyContext context) {
            return context.isUndo() ? CopyMethod.PREALLOCATE : CopyMethod.SET_DST;
        }

        public CopyMethod full() {
            return CopyMethod.PREALLOCATE;
        }

        public CopyMethod borrowed() {
            return CopyMethod.NO_OP;
        }

        public CopyMethod borrowedFinal() {
            return CopyMethod.FINAL_DST;
        }
    };

    /**
     * Performing a copy operation that will be used to set the destination copy.
     */
    private static CopyPhaseStrategy SET_DST_COPY = new CopyPhaseStrategy() {
        public boolean isSetDstCopy() {
            return true;
        }

        public CopyMethod peculiar() {
            return CopyMethod.SET_DST;
        }

        // Unlike NEW_INSTANCE, PRE_COPY and COPY, undo does not change how identity members are
        // handled here.
        public CopyMethod identity(StrategyCopyContext context) {
            return CopyMethod.SET_DST;
        }

        public CopyMethod full() {
            return CopyMethod.SET_DST;
        }

        public CopyMethod borrowed() {
            // Only borrowed members get BORROWED_SET_DST. Unlike SET_DST, it accepts SharedConst members
            // and SharedConst arrays instead of throwing.
            return CopyMethod.BORROWED_SET_DST;
        }

        public CopyMethod borrowedFinal() {
            return CopyMethod.FINAL_DST;
        }
    };

    /**
     * Copy strategy that copies the fields of the source into the destination.
     */
    private static CopyPhaseStrategy COPY = new CopyPhaseStrategy() {
        public boolean isCopy() {
            return true;
        }

        public CopyMethod peculiar() {
            return CopyMethod.SET_DST;
        }

        // During undo, identity members get a full DEEP_COPY. Otherwise the destination is kept
        // and recorded, as under SET_DST_COPY.
        public CopyMethod identity(StrategyCopyContext context) {
            return context.isUndo() ? CopyMethod.DEEP_COPY : CopyMethod.SET_DST;
        }

        public CopyMethod full() {
            return CopyMethod.DEEP_COPY;
        }

        // Borrowed members are shallow copied, so under COPY they must be CopyableCollection, BorrowedCollection, SharedConst or SharedInPlaceCopyable
        // members, SharedConst or SharedInPlaceCopyable arrays, or held nodes (a Copyable node copies itself). Other CopyItem and
        // DeepCopyable members and arrays throw in SHALLOW.
        public CopyMethod borrowed() {
            return CopyMethod.SHALLOW;
        }
        
        public CopyMethod borrowedFinal() {
            return CopyMethod.FINAL_DST;
        }
    };

    /**
     * Hands the source members over directly, disposing of the destination members.
     */
    private static CopyPhaseStrategy DIRECT = new CopyPhaseStrategy() {
        public CopyMethod peculiar() {
            return CopyMethod.DIRECT;
        }

        public CopyMethod identity(StrategyCopyContext context) {
            return CopyMethod.DIRECT;
        }

        public CopyMethod full() {
            return CopyMethod.DIRECT;
        }

        public CopyMethod borrowed() {
            return CopyMethod.DIRECT;
        }
        
        // Unlike every other strategy, borrowed members whose dst copy is final are left untouched
        // here rather than routed to FINAL_DST.
        public CopyMethod borrowedFinal() {
            return CopyMethod.NO_OP;
        }
    };

    /**
     * Disposing of the target members.
     */
    private static CopyPhaseStrategy DISPOSE = new CopyPhaseStrategy() {
        public boolean isDispose() {
            return true;
        }

        // Only identity and full members reach DISPOSE_DST. Peculiar and borrowed members pass
        // through NO_OP, which returns dst unchanged.
        public CopyMethod peculiar() {
            return CopyMethod.NO_OP;
        }

        public CopyMethod identity(StrategyCopyContext context) {
            return CopyMethod.DISPOSE_DST;
        }

        public CopyMethod full() {
            return CopyMethod.DISPOSE_DST;
        }

        public CopyMethod borrowed() {
            return CopyMethod.NO_OP;
        }
        
        public CopyMethod borrowedFinal() {
            return CopyMethod.NO_OP;
        }
    };

    /** Only allow sub-strategies to the CopyPhaseStrategy. */
    private CopyPhaseStrategy() {
    }

    /**
     * Distinguishes calls that are introducing a new instance from calls that are copying.
     * 
     * @return true if is a creation of a new instance or false otherwise.
     */
    public boolean isNewInstance() {
        return false;
    }

    /**
     * Is this to be used to copy for the setting of the destination copy.
     * 
     * @return true if this is for setting the dst copy or false otherwise.
     */
    public boolean isSetDstCopy() {
        return false;
    }

    /**
     * Are the parameters to be copied.
     * 
     * @return true if this is for copying fields or false otherwise.
     */
    public boolean isCopy() {
        return false;
    }

    /**
     * Are the params to be disposed.
     * 
     * @return true if this is for disposing fields or false if this is not for disposing resources.
     */
    public boolean isDispose() {
        return false;
    }

    /**
     * The copying strategy to use for copying private and peculiar members.
     */
    public abstract CopyMethod peculiar();

    /**
     * The copying strategy to use for copying borrowed members when the dst copy is final.
     */
    public abstract CopyMethod borrowedFinal();


    /**
     * The copying strategy to use for copying identity members.
     * 
     * @param context the context in which this strategy is being used.
     */
    public abstract CopyMethod identity(StrategyCopyContext context);

    public CopyMethod identity(ComputeContext context) {
        return identity(StrategyCopyContext.of(context));
    }

    /**
     * The copying strategy to use for copying fully copied members.
     */
    public abstract CopyMethod full();

    /**
     * The copying strategy to use for copying borrowed members.
     */
    public abstract CopyMethod borrowed();

    /**
     * Gets the NewInstanceMethodStrategy attribute of the CopyPhaseStrategy class.
     * 
     * @return The NewInstanceMethodStrategy value
     */
    public static CopyPhaseStrategy getNewInstanceMethodStrategy() {
        return NEW_INSTANCE;
    }

    /**
     * Gets the PreCopyMethodStrategy attribute of the CopyPhaseStrategy class.
     * 
     * @return The PreCopyMethodStrategy value
     */
    public static CopyPhaseStrategy getPreCopyMethodStrategy() {
        return PRE_COPY;
    }

    /**
     * Gets the SetDstCopyMethodStrategy attribute of the CopyPhaseStrategy class.
     * 
     * @return The SetDstCopyMethodStrategy value
     */
    public static CopyPhaseStrategy getSetDstCopyMethodStrategy() {
        return SET_DST_COPY;
    }

    /**
     * Gets the strategy to use to copy resources.
     * 
     * @return The CopyMethodStrategy value
     */
    public static CopyPhaseStrategy getCopyMethodStrategy() {
        return COPY;
    }

    /**
     * Gets the Disposed strategy to use to dispose resources.
     * 
     * @return The DisposeMethodStrategy value
     */
    public static CopyPhaseStrategy getDisposeMethodStrategy() {
        return DISPOSE;
    }

    /**
     * Sub-strategies used to copy the resources.
     */
    public static abstract class CopyMethod extends CopyStrategy.CopyMethod {
        /**
         * Set once per constant; only DEEP_COPY and DIRECT pass true. It decides what the
         * inherited assign and int[] clone return: true yields the source value (for int[],
         * TypedCopyHelper.clone of it), false keeps the destination. For example, assign(3, 7, context) gives 3
         * under DEEP_COPY and 7 under SET_DST.
         */
        private final boolean keepsSource;

        /**
         * Preallocates destinations for a later copy, creating new instances where no destination
         * exists yet.
         */
        final static CopyMethod PREALLOCATE = new CopyMethod(false) {
            public CopyItem clone(CopyItem src, CopyItem dst, StrategyCopyContext context) {
                // PREALLOCATE returns CopyItem members and CopyItem or DeepCopyable arrays as they are. Only DeepCopyable, SharedInPlaceCopyable,
                // CopyableCollection and BorrowedCollection members are replaced or preallocated.
                return dst;
            }

            // dst goes through TypedCopyHelper.dispose before the result of TypedCopyHelper.newInstance(src) replaces it, so
            // the old destination is never returned.
            public DeepCopyable clone(DeepCopyable src, DeepCopyable dst, StrategyCopyContext context) {
                TypedCopyHelper.dispose(dst, context);
                return TypedCopyHelper.newInstance(src, context);
            }

            public SharedConst clone(SharedConst src, SharedConst dst, StrategyCopyContext context) {
                // SharedConst members are only accepted in the borrowed role. Placing them as peculiar,
                // identity or full members throws here, in SET_DST and in DEEP_COPY.
                throw new UnsupportedOperationException("SharedConst only allowed for borrowed members");
            }

            public SharedInPlaceCopyable clone(SharedInPlaceCopyable src, SharedInPlaceCopyable dst, StrategyCopyContext context) {
                TypedCopyHelper.dispose(dst, context);
                return (SharedInPlaceCopyable) TypedCopyHelper.newInstance(src, context);
            }

            public CopyItem[] clone(CopyItem[] srcs, CopyItem[] dsts, StrategyCopyContext context) {
                return dsts;
            }

            public DeepCopyable[] clone(DeepCopyable[] srcs, DeepCopyable[] dsts, StrategyCopyContext context) {
                return dsts;
            }

            public SharedConst[] clone(SharedConst[] srcs, SharedConst[] dsts, StrategyCopyContext context) {
                throw new UnsupportedOperationException("Need to implement this.");
            }
            
            public SharedInPlaceCopyable[] clone(SharedInPlaceCopyable[] srcs, SharedInPlaceCopyable[] dsts, StrategyCopyContext context) {
                throw new UnsupportedOperationException("Need to implement this.");
            }

            public CopyableCollection clone(CopyableCollection src, CopyableCollection dst, StrategyCopyContext context) {
                // There are three cases. With no destination, a new instance comes from
                // src.deepNewInstance, or null if src is null too. A null source clears the
                // existing dst. Otherwise dst is preallocated in place to match src. DEEP_COPY,
                // SHALLOW and DIRECT repeat this shape.
                if (dst == null) {
                    dst = src != null ? src.deepNewInstance(context) : null;
                } else if (src == null) {
                    dst.clear();
                } else {
                    dst.preallocateForCopy(src, context);
                }
                return dst;
            }
            
            @Override
            public BorrowedCollection clone(BorrowedCollection src, BorrowedCollection dst, StrategyCopyContext context) {
                // The cast to CopyableCollection picks the CopyableCollection overload at compile time. Without it, this call
                // would re-enter this same method forever. The BorrowedCollection delegations in DEEP_COPY,
                // SHALLOW and DIRECT rely on the same cast.
                return (BorrowedCollection) clone((CopyableCollection) src, (CopyableCollection) dst, context);
            }

            public void copy(CopyableCollection src, CopyableCollection dst, StrategyCopyContext context) {
                // Precondition: dst must be non-null whenever src is non-null. This holds for
                // every copy(CopyableCollection) overload below. With both null, nothing happens.
                if (src != null) {
                    dst.preallocateForCopy(src, context);
                } else if (dst != null) {
                    dst.clear();
                }
            }

            @Override
            public void copy(BorrowedCollection src, BorrowedCollection dst, StrategyCopyContext context) {
                copy((CopyableCollection) src, (CopyableCollection) dst, context);
            }
        };

        /**
         * Keeps the destinations and records them as the destination copies of the sources.
         */
        final static CopyMethod SET_DST = new CopyMethod(false) {
            public CopyItem clone(CopyItem src, CopyItem dst, StrategyCopyContext context) {
                return dst;
            }

            public DeepCopyable clone(DeepCopyable src, DeepCopyable dst, StrategyCopyContext context) {
                return dst;
            }

            public SharedConst clone(SharedConst src, SharedConst dst, StrategyCopyContext context) {
                throw new UnsupportedOperationException("SharedConst only allowed for borrowed members");
            }

            public SharedInPlaceCopyable clone(SharedInPlaceCopyable src, SharedInPlaceCopyable dst, StrategyCopyContext context) {
                // Records dst as src's destination copy through TypedCopyHelper; the returned reference is
                // still the same dst.
                TypedCopyHelper.setDstCopy(src, dst, context);
                return dst;
            }

            public CopyItem[] clone(CopyItem[] srcs, CopyItem[] dsts, StrategyCopyContext context) {
                return dsts;
            }

            public DeepCopyable[] clone(DeepCopyable[] srcs, DeepCopyable[] dsts, StrategyCopyContext context) {
                return dsts;
            }

            public SharedConst[] clone(SharedConst[] srcs, SharedConst[] dsts, StrategyCopyContext context) {
                throw new UnsupportedOperationException("Need to implement this.");
            }
            
            public SharedInPlaceCopyable[] clone(SharedInPlaceCopyable[] srcs, SharedInPlaceCopyable[] dsts, StrategyCopyContext context) {
                throw new UnsupportedOperationException("Need to implement this.");
            }
            
            public CopyableCollection clone(CopyableCollection src, CopyableCollection dst, StrategyCopyContext context) {
                return dst;
            }
            
            public BorrowedCollection clone(BorrowedCollection src, BorrowedCollection dst, StrategyCopyContext context) {
                // A null src records nothing; dst is returned either way.
                if (src != null) {
                    src.setDstCopy(dst, context);
                }
                return dst;
            }

            public void copy(CopyableCollection src, CopyableCollection dst, StrategyCopyContext context) {
            }

            public void copy(BorrowedCollection src, BorrowedCollection dst, StrategyCopyContext context) {
                if (src != null) {
                    src.setDstCopy(dst, context);
                }
            }
        };

        /**
         * Copies the sources into the destinations, cloning where needed.
         */
        final static CopyMethod DEEP_COPY = new CopyMethod(true) {
            public CopyItem clone(CopyItem src, CopyItem dst, StrategyCopyContext context) {
                TypedCopyHelper.dispose(dst, context);
                return TypedCopyHelper.clone(src, context);
            }

            public DeepCopyable clone(DeepCopyable src, DeepCopyable dst, StrategyCopyContext context) {
                // With no existing dst, nothing is created and null is returned, even for a
                // non-null src. Otherwise src is copied into dst in place.
                if (dst != null) {
                    dst.copy(src, context);
                }
                return dst;
            }

            public SharedConst clone(SharedConst src, SharedConst dst, StrategyCopyContext context) {
                throw new UnsupportedOperationException("SharedConst only allowed for borrowed members");
            }
            
            public SharedInPlaceCopyable clone(SharedInPlaceCopyable src, SharedInPlaceCopyable dst, StrategyCopyContext context) {
                return TypedCopyHelper.makeCloneAndDispose(src, dst, context);
            }

            public CopyItem[] clone(CopyItem[] srcs, CopyItem[] dsts, StrategyCopyContext context) {
                return TypedCopyHelper.cloneAndDispose(srcs, dsts, context);
            }

            public DeepCopyable[] clone(DeepCopyable[] srcs, DeepCopyable[] dsts, StrategyCopyContext context) {
                return (DeepCopyable[]) TypedCopyHelper.cloneAndDispose(srcs, dsts, context);
            }

            public SharedConst[] clone(SharedConst[] srcs, SharedConst[] dsts, StrategyCopyContext context) {
                throw new UnsupportedOperationException("Need to implement this.");
            }
            
            public SharedInPlaceCopyable[] clone(SharedInPlaceCopyable[] srcs, SharedInPlaceCopyable[] dsts, StrategyCopyContext context) {
                throw new UnsupportedOperationException("Need to implement this.");
            }
            
            public CopyableCollection clone(CopyableCollection src, CopyableCollection dst, StrategyCopyContext context) {
                if (dst == null) {
                    dst = src != null ? src.clone(context) : null;
                } else if (src == null) {
                    dst.clear();
                } else {
                    dst.copy(src, context);
                }
                return dst;
            }
            public BorrowedCollection clone(BorrowedCollection src, BorrowedCollection dst, StrategyCopyContext context) {
                return (BorrowedCollection) clone((CopyableCollection) src, (CopyableCollection) dst, context);
            }
            
            public void copy(CopyableCollection src, CopyableCollection dst, StrategyCopyContext context) {
                if (src != null) {
                    dst.copy(src, context);
                } else if (dst != null) {
                    dst.clear();
                }
            }

            @Override
            public void copy(BorrowedCollection src, BorrowedCollection dst, StrategyCopyContext context) {
                copy((CopyableCollection) src, (CopyableCollection) dst, context);
            }

            public void copy(DeepCopyable src, DeepCopyable dst, StrategyCopyContext context) {
                // The inherited copy(DeepCopyable) does nothing, so only the in-place copy below has an
                // effect. A non-null src needs a non-null dst.
                super.copy(src, dst, context);
                if (src != null) {
                    dst.copy(src, context);
                } else if (dst != null) {
                    dst.clear();
                }
            }

            public void copy(SharedConst src, SharedConst dst, StrategyCopyContext context) {
                // Only records dst as src's destination copy; no contents are copied.
                super.copy(src, dst, context);
            }
            
            public void copy(SharedInPlaceCopyable src, SharedInPlaceCopyable dst, StrategyCopyContext context) {
                // The inherited copy records dst as src's destination copy before the contents are
                // copied into it. A null src skips both steps and only clears dst.
                super.copy(src, dst, context);
                if (src != null) {
                    dst.copy(src, context);
                } else if (dst != null) {
                    dst.clear();
                }
            }
        };

        /**
         * Shallow copies borrowed members, resolving shared ones to their destination copies.
         */
        final static CopyMethod SHALLOW = new CopyMethod(false) {
            public Object assign(Object src, Object dst, StrategyCopyContext context) {
                throw new UnsupportedOperationException();
            }
            
            public boolean assign(boolean src, boolean dst, StrategyCopyContext context) {
                throw new UnsupportedOperationException();
            }
            
            public short assign(short src, short dst, StrategyCopyContext context) {
                throw new UnsupportedOperationException();
            }
            
            public int assign(int src, int dst, StrategyCopyContext context) {
                throw new UnsupportedOperationException();
            }
            
            public double assign(double src, double dst, StrategyCopyContext context) {
                throw new UnsupportedOperationException();
            }
            
            public int[] clone(int[] src, int[] dst, StrategyCopyContext context) {
                throw new UnsupportedOperationException();
            }
            
            public CopyItem clone(CopyItem src, CopyItem dst, StrategyCopyContext context) {
                throw new UnsupportedOperationException();
            }

            public DeepCopyable clone(DeepCopyable src, DeepCopyable dst, StrategyCopyContext context) {
                throw new UnsupportedOperationException();
            }
            
            public SharedConst clone(SharedConst src, SharedConst dst, StrategyCopyContext context) {
                // The current dst is ignored; the result comes only from TypedCopyHelper.getDstCopy for src.
                // The array overloads likewise ignore dsts and return TypedCopyHelper.shallowClone(srcs).
                return TypedCopyHelper.getDstCopy(src, context);
            }
            
            public SharedInPlaceCopyable clone(SharedInPlaceCopyable src, SharedInPlaceCopyable dst, StrategyCopyContext context) {
                return (SharedInPlaceCopyable) TypedCopyHelper.getDstCopy(src, context);
            }

            public CopyItem[] clone(CopyItem[] srcs, CopyItem[] dsts, StrategyCopyContext context) {
                throw new UnsupportedOperationException();
            }

            public DeepCopyable[] clone(DeepCopyable[] srcs, DeepCopyable[] dsts, StrategyCopyContext context) {
                throw new UnsupportedOperationException();
            }

            public SharedConst[] clone(SharedConst[] srcs, SharedConst[] dsts, StrategyCopyContext context) {
                return TypedCopyHelper.shallowClone(srcs, context);
            }
            
            public SharedInPlaceCopyable[] clone(SharedInPlaceCopyable[] srcs, SharedInPlaceCopyable[] dsts, StrategyCopyContext context) {
                return (SharedInPlaceCopyable[]) TypedCopyHelper.shallowClone(srcs, context);
            }

            public CopyableCollection clone(CopyableCollection src, CopyableCollection dst, StrategyCopyContext context) {
                if (dst == null) {
                    // Uses shallowClone and shallowCopy, so nested members are not duplicated the
                    // way DEEP_COPY duplicates them.
                    dst = src != null ? src.shallowClone(context) : null;
                } else if (src == null) {
                    dst.clear();
                } else {
                    dst.shallowCopy(src, context);
                }
                return dst;
            }

            
            public BorrowedCollection clone(BorrowedCollection src, BorrowedCollection dst, StrategyCopyContext context) {
                return (BorrowedCollection) clone((CopyableCollection) src, (CopyableCollection) dst, context);
            }
            
            public void copy(CopyableCollection src, CopyableCollection dst, StrategyCopyContext context) {
                if (src != null) {
                    dst.shallowCopy(src, context);
                } else if (dst != null) {
                    dst.clear();
                }
            }
            
            @Override
            public void copy(BorrowedCollection src, BorrowedCollection dst, StrategyCopyContext context) {
                copy((CopyableCollection) src, (CopyableCollection) dst, context);
            }
            
            public void copy(DeepCopyable src, DeepCopyable dst, StrategyCopyContext context) {
                // a held node (an index, a collection) copies its own members into dst
                if (src instanceof Held && dst instanceof Held && ((Held) dst).target instanceof CopyableNode) {
                    dst.copy(src, context);
                    return;
                }
                throw new UnsupportedOperationException();
            }
            
            public void copy(SharedConst src, SharedConst dst, StrategyCopyContext context) {
                throw new UnsupportedOperationException();
            }
            
            public void copy(SharedInPlaceCopyable src, SharedInPlaceCopyable dst, StrategyCopyContext context) {
                throw new UnsupportedOperationException();
            }
        };

        /**
         * Hands the sources over directly, disposing of the previous destinations.
         */
        final static CopyMethod DIRECT = new CopyMethod(true) {
            // Returns the same array object instead of the TypedCopyHelper.clone copy that the inherited
            // keepsSource path would make.
            public int[] clone(int[] src, int[] dst, StrategyCopyContext context) {
                return  src;
            }
            
            public CopyItem clone(CopyItem src, CopyItem dst, StrategyCopyContext context) {
                TypedCopyHelper.dispose(dst, context);
                return src;
            }

            public DeepCopyable clone(DeepCopyable src, DeepCopyable dst, StrategyCopyContext context) {
                TypedCopyHelper.dispose(dst, context);
                return src;
            }

            public SharedConst clone(SharedConst src, SharedConst dst, StrategyCopyContext context) {
                TypedCopyHelper.dispose(dst, context);
                return src;
            }
            
            public SharedInPlaceCopyable clone(SharedInPlaceCopyable src, SharedInPlaceCopyable dst, StrategyCopyContext context) {
                TypedCopyHelper.dispose(dst, context);
                return src;
            }

            public CopyItem[] clone(CopyItem[] srcs, CopyItem[] dsts, StrategyCopyContext context) {
                TypedCopyHelper.dispose(dsts, context);
                return srcs;
            }

            public DeepCopyable[] clone(DeepCopyable[] srcs, DeepCopyable[] dsts, StrategyCopyContext context) {
                TypedCopyHelper.dispose(dsts, context);
                return srcs;
            }

            public SharedConst[] clone(SharedConst[] srcs, SharedConst[] dsts, StrategyCopyContext context) {
                TypedCopyHelper.dispose(dsts, context);
                return srcs;
            }
            
            public SharedInPlaceCopyable[] clone(SharedInPlaceCopyable[] srcs, SharedInPlaceCopyable[] dsts, StrategyCopyContext context) {
                TypedCopyHelper.dispose(dsts, context);
                return srcs;
            }
            
            public CopyableCollection clone(CopyableCollection src, CopyableCollection dst, StrategyCopyContext context) {
                // With no dst, src itself becomes the destination, so both sides share one
                // instance.
                if (dst == null) {
                    dst = src;
                } else if (src == null) {
                    dst.clear();
                } else {
                    dst.directCopy(src, context);
                }
                
                return dst;
            }
            
            public BorrowedCollection clone(BorrowedCollection src, BorrowedCollection dst, StrategyCopyContext context) {
                return (BorrowedCollection) clone((CopyableCollection) src, (CopyableCollection) dst, context);
            }
            
            public void copy(CopyableCollection src, CopyableCollection dst, StrategyCopyContext context) {
                if (src != null) {
                    dst.directCopy(src, context);
                } else if (dst != null) {
                    dst.clear();
                }
            }
            
            @Override
            public void copy(BorrowedCollection src, BorrowedCollection dst, StrategyCopyContext context) {
                copy((CopyableCollection) src, (CopyableCollection) dst, context);
            }
            
            // These empty overloads replace the inherited ones, so DIRECT records no destination
            // copy for DeepCopyable, SharedConst or SharedInPlaceCopyable members.
            public void copy(DeepCopyable src, DeepCopyable dst, StrategyCopyContext context) {
            }
            
            public void copy(SharedConst src, SharedConst dst, StrategyCopyContext context) {
            }

            public void copy(SharedInPlaceCopyable src, SharedInPlaceCopyable dst, StrategyCopyContext context) {
            }
        };

        /**
         * Keeps the destinations and records destination copies only for borrowed members.
         */
        final static CopyMethod BORROWED_SET_DST = new CopyMethod(false) {
            public CopyItem clone(CopyItem src, CopyItem dst, StrategyCopyContext context) {
                return dst;
            }

            public DeepCopyable clone(DeepCopyable src, DeepCopyable dst, StrategyCopyContext context) {
                return dst;
            }

            public SharedConst clone(SharedConst src, SharedConst dst, StrategyCopyContext context) {
                return dst;
            }
            
            public SharedInPlaceCopyable clone(SharedInPlaceCopyable src, SharedInPlaceCopyable dst, StrategyCopyContext context) {
                return dst;
            }

            public CopyItem[] clone(CopyItem[] srcs, CopyItem[] dsts, StrategyCopyContext context) {
                return dsts;
            }

            public DeepCopyable[] clone(DeepCopyable[] srcs, DeepCopyable[] dsts, StrategyCopyContext context) {
                return dsts;
            }

            public SharedConst[] clone(SharedConst[] srcs, SharedConst[] dsts, StrategyCopyContext context) {
                return dsts;
            }
            
            public SharedInPlaceCopyable[] clone(SharedInPlaceCopyable[] srcs, SharedInPlaceCopyable[] dsts, StrategyCopyContext context) {
                return dsts;
            }
            
            public CopyableCollection clone(CopyableCollection src, CopyableCollection dst, StrategyCopyContext context) {
                return dst;
            }
            
            public BorrowedCollection clone(BorrowedCollection src, BorrowedCollection dst, StrategyCopyContext context) {
                // Only BorrowedCollection members record a destination copy here. Every other clone returns dst
                // unchanged, and every other copy does nothing.
                TypedCopyHelper.setDstCopy(src, dst, context);
                return dst;
            }

            public void copy(CopyableCollection src, CopyableCollection dst, StrategyCopyContext context) {
            }

            public void copy(BorrowedCollection src, BorrowedCollection dst, StrategyCopyContext context) {
                TypedCopyHelper.setDstCopy(src, dst, context);
            }

            public void copy(DeepCopyable src, DeepCopyable dst, StrategyCopyContext context) {
            }

            public void copy(SharedConst src, SharedConst dst, StrategyCopyContext context) {
            }
            
            public void copy(SharedInPlaceCopyable src, SharedInPlaceCopyable dst, StrategyCopyContext context) {
            }
        };
        
        /**
         * Strategy that does nothing.
         */
        final static CopyMethod NO_OP = new CopyMethod(false) {
            public CopyItem clone(CopyItem src, CopyItem dst, StrategyCopyContext context) {
                return dst;
            }

            public DeepCopyable clone(DeepCopyable src, DeepCopyable dst, StrategyCopyContext context) {
                return dst;
            }

            public SharedConst clone(SharedConst src, SharedConst dst, StrategyCopyContext context) {
                return dst;
            }
            
            public SharedInPlaceCopyable clone(SharedInPlaceCopyable src, SharedInPlaceCopyable dst, StrategyCopyContext context) {
                return dst;
            }

            public CopyItem[] clone(CopyItem[] srcs, CopyItem[] dsts, StrategyCopyContext context) {
                return dsts;
            }

            public DeepCopyable[] clone(DeepCopyable[] srcs, DeepCopyable[] dsts, StrategyCopyContext context) {
                return dsts;
            }

            public SharedConst[] clone(SharedConst[] srcs, SharedConst[] dsts, StrategyCopyContext context) {
                return dsts;
            }
            
            public SharedInPlaceCopyable[] clone(SharedInPlaceCopyable[] srcs, SharedInPlaceCopyable[] dsts, StrategyCopyContext context) {
                return dsts;
            }

            public CopyableCollection clone(CopyableCollection src, CopyableCollection dst, StrategyCopyContext context) {
                return dst;
            }
            
            public BorrowedCollection clone(BorrowedCollection src, BorrowedCollection dst, StrategyCopyContext context) {
                return dst;
            }

            public void copy(CopyableCollection src, CopyableCollection dst, StrategyCopyContext context) {
            }
            
            public void copy(BorrowedCollection src, BorrowedCollection dst, StrategyCopyContext context) {
            }

            public void copy(DeepCopyable src, DeepCopyable dst, StrategyCopyContext context) {
            }

            public void copy(SharedConst src, SharedConst dst, StrategyCopyContext context) {
            }
            
            public void copy(SharedInPlaceCopyable src, SharedInPlaceCopyable dst, StrategyCopyContext context) {
            }
        };

        /**
         * Used for borrowed members whose dst copy is final: only records a destination copy for
         * shared members that have none yet.
         */
        final static CopyMethod FINAL_DST = new CopyMethod(false) {
            public CopyItem clone(CopyItem src, CopyItem dst, StrategyCopyContext context) {
                throw new UnsupportedOperationException();
            }
            
            public DeepCopyable clone(DeepCopyable src, DeepCopyable dst, StrategyCopyContext context) {
                throw new UnsupportedOperationException();
            }

            public SharedConst clone(SharedConst src, SharedConst dst, StrategyCopyContext context) {
                throw new UnsupportedOperationException();
            }
            
            public SharedInPlaceCopyable clone(SharedInPlaceCopyable src, SharedInPlaceCopyable dst, StrategyCopyContext context) {
                throw new UnsupportedOperationException();
            }

            public CopyItem[] clone(CopyItem[] srcs, CopyItem[] dsts, StrategyCopyContext context) {
                throw new UnsupportedOperationException();
            }

            public DeepCopyable[] clone(DeepCopyable[] srcs, DeepCopyable[] dsts, StrategyCopyContext context) {
                throw new UnsupportedOperationException();
            }

            public SharedConst[] clone(SharedConst[] srcs, SharedConst[] dsts, StrategyCopyContext context) {
                throw new UnsupportedOperationException();
            }
            
            public SharedInPlaceCopyable[] clone(SharedInPlaceCopyable[] srcs, SharedInPlaceCopyable[] dsts, StrategyCopyContext context) {
                throw new UnsupportedOperationException();
            }

            public CopyableCollection clone(CopyableCollection src, CopyableCollection dst, StrategyCopyContext context) {
                throw new UnsupportedOperationException();
            }
            
            public BorrowedCollection clone(BorrowedCollection src, BorrowedCollection dst, StrategyCopyContext context) {
                throw new UnsupportedOperationException();
            }

            public void copy(CopyableCollection src, CopyableCollection dst, StrategyCopyContext context) {
                throw new UnsupportedOperationException();
            }

            public void copy(BorrowedCollection src, BorrowedCollection dst, StrategyCopyContext context) {
                throw new UnsupportedOperationException();
            }

            public void copy(DeepCopyable src, DeepCopyable dst, StrategyCopyContext context) {
            }
            
            public void copy(SharedConst src, SharedConst dst, StrategyCopyContext context) {
                // A destination copy already recorded for src is kept, so the first dst wins and
                // later ones are ignored. A null src does nothing.
                if (src != null && !src.hasDstCopy(context)) {
                    src.setDstCopy(dst, context);
                }
            }
            
            public void copy(SharedInPlaceCopyable src, SharedInPlaceCopyable dst, StrategyCopyContext context) {
                // The casts pick the SharedConst overload, so SharedInPlaceCopyable members follow the same
                // first-recorded-wins rule. Without them, this method would call itself.
                copy((SharedConst) src, (SharedConst) dst, context);
            }
        };
        /**
         * Strategy that only disposes the target.
         */
        final static CopyMethod DISPOSE_DST = new CopyMethod(false) {
            public CopyItem clone(CopyItem src, CopyItem dst, StrategyCopyContext context) {
                TypedCopyHelper.dispose(dst, context);
                return dst;
            }
            
            public DeepCopyable clone(DeepCopyable src, DeepCopyable dst, StrategyCopyContext context) {
                TypedCopyHelper.dispose(dst, context);
                return dst;
            }

            // SharedConst members and arrays are returned without disposal, unlike SharedInPlaceCopyable ones; copy(SharedConst) below
            // is empty for the same reason.
            public SharedConst clone(SharedConst src, SharedConst dst, StrategyCopyContext context) {
                return dst;
            }
            
            public SharedInPlaceCopyable clone(SharedInPlaceCopyable src, SharedInPlaceCopyable dst, StrategyCopyContext context) {
                TypedCopyHelper.dispose(dst, context);
                return dst;
            }

            public CopyItem[] clone(CopyItem[] srcs, CopyItem[] dsts, StrategyCopyContext context) {
                TypedCopyHelper.dispose(dsts, context);
                return dsts;
            }

            public DeepCopyable[] clone(DeepCopyable[] srcs, DeepCopyable[] dsts, StrategyCopyContext context) {
                TypedCopyHelper.dispose(dsts, context);
                return dsts;
            }

            public SharedConst[] clone(SharedConst[] srcs, SharedConst[] dsts, StrategyCopyContext context) {
                return dsts;
            }
            
            public SharedInPlaceCopyable[] clone(SharedInPlaceCopyable[] srcs, SharedInPlaceCopyable[] dsts, StrategyCopyContext context) {
                TypedCopyHelper.dispose(dsts, context);
                return dsts;
            }
            
            public CopyableCollection clone(CopyableCollection src, CopyableCollection dst, StrategyCopyContext context) {
                // Every DISPOSE_DST clone hands back the same dst reference after TypedCopyHelper.dispose; no
                // replacement is created.
                TypedCopyHelper.dispose(dst, context);
                return dst;
            }
            
            public BorrowedCollection clone(BorrowedCollection src, BorrowedCollection dst, StrategyCopyContext context) {
                TypedCopyHelper.dispose(dst, context);
                return dst;
            }

            public void copy(CopyableCollection src, CopyableCollection dst, StrategyCopyContext context) {
                TypedCopyHelper.dispose(dst, context);
            }

            public void copy(BorrowedCollection src, BorrowedCollection dst, StrategyCopyContext context) {
                TypedCopyHelper.dispose(dst, context);
            }

            public void copy(DeepCopyable src, DeepCopyable dst, StrategyCopyContext context) {
                TypedCopyHelper.dispose(dst, context);
            }

            public void copy(SharedConst src, SharedConst dst, StrategyCopyContext context) {
            }
            
            public void copy(SharedInPlaceCopyable src, SharedInPlaceCopyable dst, StrategyCopyContext context) {
                TypedCopyHelper.dispose(dst, context);
            }
        };

        private CopyMethod(boolean keepsSource) {
            this.keepsSource = keepsSource;
        }

        // The ComputeContext forms of CopyStrategy.CopyMethod run the StrategyCopyContext forms. clone and copy pick
        // the overload by the class of the member (the source, or the destination when there is
        // no source); a Copyable of the ComputeContext side is seen as a DeepCopyable, or as a SharedConst when it
        // is shared (a CopyTarget or Shareable); anything else is assigned.

        public Object assign(Object src, Object dst, ComputeContext context) {
            return assign(src, dst, StrategyCopyContext.of(context));
        }

        public boolean assign(boolean src, boolean dst, ComputeContext context) {
            return assign(src, dst, StrategyCopyContext.of(context));
        }

        public short assign(short src, short dst, ComputeContext context) {
            return assign(src, dst, StrategyCopyContext.of(context));
        }

        public int assign(int src, int dst, ComputeContext context) {
            return assign(src, dst, StrategyCopyContext.of(context));
        }

        public double assign(double src, double dst, ComputeContext context) {
            return assign(src, dst, StrategyCopyContext.of(context));
        }

        public Object clone(Object src, Object dst, ComputeContext context) {
            StrategyCopyContext ji = StrategyCopyContext.of(context);
            Object kind = src != null ? src : dst;
            // A member that neither side holds has nothing to copy.
            if (kind == null)
                return null;
            if (kind instanceof SharedInPlaceCopyable) return clone((SharedInPlaceCopyable) src, (SharedInPlaceCopyable) dst, ji);
            if (kind instanceof BorrowedCollection) return clone((BorrowedCollection) src, (BorrowedCollection) dst, ji);
            if (kind instanceof CopyableCollection) return clone((CopyableCollection) src, (CopyableCollection) dst, ji);
            if (kind instanceof DeepCopyable) return clone((DeepCopyable) src, (DeepCopyable) dst, ji);
            if (kind instanceof SharedConst) return clone((SharedConst) src, (SharedConst) dst, ji);
            if (kind instanceof CopyItem) return clone((CopyItem) src, (CopyItem) dst, ji);
            if (kind instanceof ObjectArray)
                return HeldArray.array(clone(HeldArray.of(src), HeldArray.of(dst), ji));
            if (kind instanceof SharedInPlaceCopyable[]) return clone((SharedInPlaceCopyable[]) src, (SharedInPlaceCopyable[]) dst, ji);
            if (kind instanceof DeepCopyable[]) return clone((DeepCopyable[]) src, (DeepCopyable[]) dst, ji);
            if (kind instanceof SharedConst[]) return clone((SharedConst[]) src, (SharedConst[]) dst, ji);
            if (kind instanceof CopyItem[]) return clone((CopyItem[]) src, (CopyItem[]) dst, ji);
            if (kind instanceof int[]) return clone((int[]) src, (int[]) dst, ji);
            if (kind instanceof Copyable) {
                boolean shared = Held.isShared(kind);
                Held s = Held.of((Copyable) src, shared), d = Held.of((Copyable) dst, shared);
                return Held.target(shared ? clone((SharedConst) s, (SharedConst) d, ji) : clone((DeepCopyable) s, (DeepCopyable) d, ji));
            }
            // a shallow copy shares an object of no copy kind, as TypedCopyHelper.shallowCopy shares elements
            if (this == SHALLOW)
                return src;
            return assign(src, dst, ji);
        }

        public void copy(Object src, Object dst, ComputeContext context) {
            StrategyCopyContext ji = StrategyCopyContext.of(context);
            Object kind = src != null ? src : dst;
            if (kind instanceof SharedInPlaceCopyable) copy((SharedInPlaceCopyable) src, (SharedInPlaceCopyable) dst, ji);
            else if (kind instanceof BorrowedCollection) copy((BorrowedCollection) src, (BorrowedCollection) dst, ji);
            else if (kind instanceof CopyableCollection) copy((CopyableCollection) src, (CopyableCollection) dst, ji);
            else if (kind instanceof DeepCopyable) copy((DeepCopyable) src, (DeepCopyable) dst, ji);
            else if (kind instanceof SharedConst) copy((SharedConst) src, (SharedConst) dst, ji);
            else if (kind instanceof ObjectArray) copy((CopyableCollection) HeldArray.of(src), (CopyableCollection) HeldArray.of(dst), ji);
            else if (kind instanceof Copyable) {
                boolean shared = Held.isShared(kind);
                Held s = Held.of((Copyable) src, shared), d = Held.of((Copyable) dst, shared);
                if (shared)
                    copy((SharedConst) s, (SharedConst) d, ji);
                else
                    copy((DeepCopyable) s, (DeepCopyable) d, ji);
            }
        }

        /**
         * All the primitive and Object assign overloads share this rule. SHALLOW overrides every
         * one of them to throw, so a borrowed member under the COPY strategy must not be passed
         * through assign.
         */
        public Object assign(Object src, Object dst, StrategyCopyContext context) {
            return keepsSource ? src : dst;
        }
        
        public boolean assign(boolean src, boolean dst, StrategyCopyContext context) {
            return keepsSource ? src : dst;
        }
        
        public short assign(short src, short dst, StrategyCopyContext context) {
            return keepsSource ? src : dst;
        }
        
        public int assign(int src, int dst, StrategyCopyContext context) {
            return keepsSource ? src : dst;
        }
        
        public double assign(double src, double dst, StrategyCopyContext context) {
            return keepsSource ? src : dst;
        }
        
        public int[] clone(int[] src, int[] dst, StrategyCopyContext context) {
            return keepsSource ? TypedCopyHelper.clone(src) : dst;
        }
        
        public abstract CopyItem clone(CopyItem src, CopyItem dst, StrategyCopyContext context);

        public abstract DeepCopyable clone(DeepCopyable src, DeepCopyable dst, StrategyCopyContext context);

        public abstract SharedConst clone(SharedConst src, SharedConst dst, StrategyCopyContext context);
        
        public abstract SharedInPlaceCopyable clone(SharedInPlaceCopyable src, SharedInPlaceCopyable dst, StrategyCopyContext context);

        public abstract CopyItem[] clone(CopyItem[] srcs, CopyItem[] dsts, StrategyCopyContext context);

        public abstract DeepCopyable[] clone(DeepCopyable[] srcs, DeepCopyable[] dsts, StrategyCopyContext context);
        
        public abstract SharedConst[] clone(SharedConst[] srcs, SharedConst[] dsts, StrategyCopyContext context);
        
        public abstract SharedInPlaceCopyable[] clone(SharedInPlaceCopyable[] srcs, SharedInPlaceCopyable[] dsts, StrategyCopyContext context);

        public abstract CopyableCollection clone(CopyableCollection src, CopyableCollection dst, StrategyCopyContext context);

        public abstract BorrowedCollection clone(BorrowedCollection src, BorrowedCollection dst, StrategyCopyContext context);

        public abstract void copy(CopyableCollection src, CopyableCollection dst, StrategyCopyContext context);

        public abstract void copy(BorrowedCollection src, BorrowedCollection dst, StrategyCopyContext context);

        public void copy(DeepCopyable src, DeepCopyable dst, StrategyCopyContext context) {
        }

        /**
         * PREALLOCATE and SET_DST inherit this, and DEEP_COPY reaches it through super for SharedConst and
         * SharedInPlaceCopyable. A null src is ignored.
         */
        public void copy(SharedConst src, SharedConst dst, StrategyCopyContext context) {
            if ( src != null ) {
                src.setDstCopy(dst, context);
            }
        }
        
        public void copy(SharedInPlaceCopyable src, SharedInPlaceCopyable dst, StrategyCopyContext context) {
            if ( src != null ) {
                src.setDstCopy(dst, context);
            }
        }
    }

    /**
     * An ObjectArray seen as a CopyableCollection, so that the copy methods copy it deep, shallow or direct as
     * they copy their own collections.
     */
    private static final class HeldArray implements CopyableCollection {
        final ObjectArray target;

        HeldArray(ObjectArray target) {
            this.target = target;
        }

        static HeldArray of(Object array) {
            return array == null ? null : new HeldArray((ObjectArray) array);
        }

        private static ObjectArray array(CopyableCollection held) {
            return held == null ? null : ((HeldArray) held).target;
        }

        public CopyableCollection deepNewInstance(StrategyCopyContext context) {
            return of(target.newInstance((UndoContext) context));
        }

        /**
         * Sizes the destination like the source; its elements are made by the copy pass.
         */
        public void preallocateForCopy(CopyableCollection src, StrategyCopyContext context) {
            ObjectArray source = array(src);
            if (source != null)
                target.setSize(source.getSize(), false);
        }

        public CopyableCollection clone(StrategyCopyContext context) {
            return of(target.clone((UndoContext) context));
        }

        public void copy(CopyableCollection src, StrategyCopyContext context) {
            target.copy((ArrayValue) array(src), (UndoContext) context);
        }

        public CopyableCollection shallowClone(StrategyCopyContext context) {
            return of(target.shallowClone(context));
        }

        public void shallowCopy(CopyableCollection src, StrategyCopyContext context) {
            target.shallowCopy((ArrayValue) array(src), (UndoContext) context);
        }

        public void directCopy(CopyableCollection src, StrategyCopyContext context) {
            target.directCopy(array(src), context);
        }

        public void clear() {
            target.clear();
        }
    }

    /**
     * A Copyable of the ComputeContext side seen as a fully copied member (DeepCopyable), so the
     * CopyMethods treat it like their own members: newInstance, copy and clear act on the target.
     */
    private static class Held implements DeepCopyable {
        final Copyable target;

        Held(Copyable target) {
            this.target = target;
        }

        static boolean isShared(Object o) {
            return o instanceof CopyTarget || o instanceof Shareable;
        }

        static Held of(Copyable target, boolean shared) {
            if (target == null)
                return null;
            return shared ? new HeldShared(target) : new Held(target);
        }

        static Object target(Object o) {
            return o instanceof Held ? ((Held) o).target : o;
        }

        public StrategyCopyable newInstance(StrategyCopyContext context) {
            Copyable made = target.newInstance(context);
            return of(made, isShared(made));
        }

        public void copy(CopyItem source, StrategyCopyContext context) {
            target.copy(((Held) source).target, context);
        }

        public void clear() {
            if (target instanceof CopyableNode)
                ((CopyableNode) target).clear();
            else if (target instanceof SharedObject)
                ((SharedObject) target).clear();
        }
    }

    /**
     * A shared Copyable seen as a SharedConst: its destination copy is the one the context records for the
     * target.
     */
    private static final class HeldShared extends Held implements SharedConst {
        HeldShared(Copyable target) {
            super(target);
        }

        public boolean hasDstCopy(ComputeContext context) {
            return context.hasDstCopy(target);
        }

        public void setDstCopy(SharedConst copy, StrategyCopyContext context) {
            context.addDstCopy(target, target(copy));
        }

        public DstCopy getDstCopy(ComputeContext context) {
            Object copy = CopyUtil.getDstCopy(target, context);
            return copy instanceof Copyable ? (DstCopy) of((Copyable) copy, true) : null;
        }
    }
}
